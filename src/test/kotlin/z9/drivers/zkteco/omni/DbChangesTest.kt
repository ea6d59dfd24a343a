/*
 * Feeds database change notices to the driver and checks that its per-door state follows them.
 * Each change goes to onDbChanges, and the test then waits for the driver's executor, so the
 * effect is visible when the helper returns. A door's state is probed in two ways. Registry
 * answers "Device not available" for a door the driver holds no state for, and the CommState
 * aspect shows whether the door is connected.
 */
package z9.drivers.zkteco.omni

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import z9.db.DbChange
import z9.db.DbChangeOp
import z9.om.dev.DevMod
import z9.om.dev.types.Controller
import z9.om.dev.types.Door

class DbChangesTest {
    private fun OmniTestHost.change(op: DbChangeOp, cls: Class<*>, unid: Int) {
        // onDbChanges only queues the work; the next line waits for it, so callers can assert
        // right away.
        driver.onDbChanges(listOf(DbChange(op, cls, unid)))
        awaitDriverTasks()
    }

    private fun OmniTestHost.registry(serial: String) =
        post("/iclock/registry?SN=$serial", "DeviceType=acc,~DeviceName=${DevMod.DOOR_ZK_OMNI}").second

    /**
     * Null when the unit has no CommState row, and also when it has more than one.
     */
    private fun OmniTestHost.comm(unid: Int) = aspectStates(unid).singleOrNull { it.kind == "CommState" }?.value

    @Test
    fun `a door added or enabled gets a state, a disabled one loses it and its comm state`() {
        OmniTestHost().use { host ->
            val parent = host.addController()
            host.start()
            // The door is added after start, so the driver holds no state for it until the INSERT
            // notice.
            val door = host.addDoor("SN1", parent)
            assertEquals("registry=error\nError=Device not available", host.registry("SN1"))
            host.change(DbChangeOp.INSERT, Door::class.java, door.unid)
            assertTrue(host.registry("SN1").startsWith("RegistryCode="))
            host.connect("SN1")
            assertEquals("ONLINE", host.comm(door.unid))

            // Disabling the door and then sending UPDATE drops both its state and its comm state
            // row.
            host.tx { s -> s.get(Door::class.java, door.unid).enabled = false }
            host.change(DbChangeOp.UPDATE, Door::class.java, door.unid)
            assertEquals(null, host.comm(door.unid))
            assertEquals("registry=error\nError=Device not available", host.registry("SN1"))

            // Re-enabling the door and sending UPDATE, not INSERT, is enough to serve it again.
            host.tx { s -> s.get(Door::class.java, door.unid).enabled = true }
            host.change(DbChangeOp.UPDATE, Door::class.java, door.unid)
            assertTrue(host.registry("SN1").startsWith("RegistryCode="))
        }
    }

    @Test
    fun `a changed serial number restarts the door's state`() {
        OmniTestHost().use { host ->
            val door = host.addDoor("SN1", host.addController())
            host.start()
            host.connect("SN1")
            host.poll("SN1") // GET OPTIONS
            // Both the serial and the external id change, and the UPDATE drops the state kept
            // under SN1.
            host.tx { s -> s.get(Door::class.java, door.unid).apply { serialNum = "SN9"; externalId = "SN9" } }
            host.change(DbChangeOp.UPDATE, Door::class.java, door.unid)
            assertEquals(null, host.comm(door.unid))
            host.connect("SN9")
            assertEquals("ONLINE", host.comm(door.unid))
            // The new state starts afresh: command ids begin again at 1, with GET OPTIONS.
            assertTrue(host.poll("SN9").startsWith("C:1:GET OPTIONS "))
        }
    }

    @Test
    fun `an inserted placeholder controller goes online`() {
        OmniTestHost().use { host ->
            host.start().awaitDriverTasks() // the start's own pass over the placeholder controllers
            val controller = host.addController()
            // The controller was added after start's own pass, so only the INSERT notice brings it
            // online.
            host.change(DbChangeOp.INSERT, Controller::class.java, controller.unid)
            assertEquals("ONLINE", host.comm(controller.unid))
        }
    }
}
