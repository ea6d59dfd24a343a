/*
 * Triggers door and controller actions on the driver and checks what reaches the device on its
 * next poll. Actions are queued on the driver's executor, so each is followed by awaitDriverTasks
 * before polling. Command ids count up per door, so the first action after the two opening polls
 * gets id 3. Resync deletes the door's sync-state rows, which makes the following polls resend the
 * options query and all user data. Doors whose parent is not a ZK Omni controller are refused on
 * the caller's thread.
 */
package z9.drivers.zkteco.omni

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import z9.om.evt.EvtCode
import z9.om.sync.SyncStateElement

class DoorActionTest {
    @Test
    fun `momentary unlock and reboot are sent on the next poll, a door without a ZK Omni parent is refused`() {
        OmniTestHost().use { host ->
            val door = host.addDoor("SN1", host.addController())
            // This door is added without a controller, so it has no ZK Omni parent.
            val orphan = host.addDoor("SN2")
            host.start()
            host.connect("SN1")
            host.poll("SN1") // GET OPTIONS
            host.poll("SN1") // user table query
            host.driver.doorMomentaryUnlock(door.unid)
            host.awaitDriverTasks()
            // The next poll carries only the unlock command, under the next id.
            assertEquals("C:3:CONTROL DEVICE 01010105", host.poll("SN1"))
            host.driver.doorReboot(door.unid)
            host.awaitDriverTasks()
            assertEquals("C:4:CONTROL DEVICE 03000000", host.poll("SN1"))
            // The action methods throw these refusals directly, so nothing is queued.
            assertThrows<IllegalArgumentException> { host.driver.doorMomentaryUnlock(orphan.unid) }
            assertThrows<IllegalArgumentException> { host.driver.doorReboot(orphan.unid) }
            assertThrows<IllegalArgumentException> { host.driver.doorResync(orphan.unid) }
        }
    }

    @Test
    fun `door resync clears the sync state, so everything is sent again, and raises DOOR_RESYNC`() {
        OmniTestHost().use { host ->
            val door = host.addDoor("SN1", host.addController())
            host.addCard(door, 1234)
            host.start()
            host.connect("SN1")
            host.poll("SN1")
            // Acknowledges every command id in the second poll with Return=0, so the driver
            // records the sent rows as synced.
            val acks = Regex("^C:(\\d+):", RegexOption.MULTILINE).findAll(host.poll("SN1"))
                .joinToString("\n") { "ID=${it.groupValues[1]}&Return=0&CMD=DATA" }
            host.post("/iclock/devicecmd?SN=SN1", acks)
            // Nothing is pending once all commands are acknowledged.
            assertEquals("OK", host.get("/iclock/getrequest?SN=SN1").second)
            assertTrue(syncRows(host, door.unid) > 0)

            host.driver.doorResync(door.unid)
            host.awaitDriverTasks()
            // Sync rows are keyed by the door's unid as a string, and resync deletes all of them.
            assertEquals(0, syncRows(host, door.unid))
            assertTrue(host.poll("SN1").contains(":GET OPTIONS "))
            val resent = host.poll("SN1")
            // With its sync state gone, the card's user and mulcarduser rows are sent again.
            assertTrue(resent.contains(":DATA UPDATE user CardNo=") && resent.contains(":DATA UPDATE mulcarduser "), resent)
            assertEquals(EvtCode.DOOR_RESYNC, host.evts().last().evtCode)
        }
    }

    @Test
    fun `controller resync resyncs each child door and raises CONTROLLER_RESYNC`() {
        OmniTestHost().use { host ->
            val controller = host.addController()
            val doors = listOf(host.addDoor("SN1", controller), host.addDoor("SN2", controller))
            // This door sits on another controller and must not be resynced.
            host.addDoor("SN3", host.addController())
            host.start()
            host.driver.controllerResync(controller.unid)
            // Door resyncs run asynchronously, so the test waits for both of their events and then
            // for any remaining tasks before comparing.
            host.waitFor("door resyncs") { host.evts().count { it.evtCode == EvtCode.DOOR_RESYNC } == 2 }
            host.awaitDriverTasks()
            val evts = host.evts().map { it.evtCode to it.devUnid }.toSet()
            // The events are compared as a set, so their order does not matter; SN3 adds none.
            assertEquals(setOf(EvtCode.CONTROLLER_RESYNC to controller.unid) + doors.map { EvtCode.DOOR_RESYNC to it.unid }, evts)
        }
    }

    /**
     * Counts the sync-state rows whose destination key is the door's unid.
     */
    private fun syncRows(host: OmniTestHost, doorUnid: Int) = host.tx { s ->
        s.createQuery("from SyncStateElement where destinationKey = :k", SyncStateElement::class.java)
            .setParameter("k", "$doorUnid").list().size
    }
}
