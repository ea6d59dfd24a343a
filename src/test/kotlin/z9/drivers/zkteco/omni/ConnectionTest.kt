/*
 * Runs the driver in a test host and checks how doors connect over the iclock HTTP endpoints.
 * Registry answers an enabled, known door with a registration code and records its firmware. Init
 * (cdata with options=all) and push bring a registered door online, and a stale last ping takes it
 * offline through the periodic state task. Refused requests get 400 or 503, and each kind of
 * rejection raises its event once. Small helpers read back the aspect states and events the driver
 * wrote.
 */
package z9.drivers.zkteco.omni

import java.io.IOException
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import z9.drivers.DriverCoordinator
import z9.drivers.redis.LocalSerializingCacheImpl
import z9.om.dev.DevMod
import z9.om.dev.state.DevAspect
import z9.om.dev.types.Door
import z9.om.evt.EvtCode

/**
 * Returns the value of the first aspect state of that kind and aspect, or null when there is none;
 * a null aspect matches states stored without one, such as CommState.
 */
private fun OmniTestHost.state(devUnid: Int, kind: String, aspect: DevAspect? = null): String? =
    aspectStates(devUnid).firstOrNull { it.kind == kind && it.aspect == aspect }?.value

/**
 * Returns one device's event codes in recorded order; passing null selects events that carry no
 * device.
 */
private fun OmniTestHost.evtCodes(devUnid: Int?): List<EvtCode> = evts().filter { it.devUnid == devUnid }.map { it.evtCode }

/**
 * A minimal registry body with device type, model name and firmware, separated by commas.
 */
private const val REGISTRY_BODY = "DeviceType=acc,~DeviceName=OmniAC20,FirmVer=AC Ver 5.7.8.3033"

/** Start/stop, registration, initialization, push configuration, heartbeat, comm state and health check. */
class ConnectionTest {
    @Test
    fun `start serves enabled doors, marks the placeholder online, and stop ends it`() {
        OmniTestHost().use { host ->
            val controller = host.addController()
            host.addDoor("SN1", controller)
            val disabled = host.addDoor("SN2", controller)
            // SN2 is disabled in the database before start, so the driver never serves it.
            host.tx { s -> s.get(Door::class.java, disabled.unid).enabled = false }
            host.start()
            // The controller's comm state is set asynchronously after start, so the test polls for
            // it.
            host.waitFor("placeholder online") { host.state(controller.unid, "CommState") == "ONLINE" }
            assertTrue(host.post("/iclock/registry?SN=SN1", REGISTRY_BODY).second.startsWith("RegistryCode="))
            // A known but disabled door is answered with 503, while an unknown serial gets 400.
            assertEquals(503, host.post("/iclock/registry?SN=SN2", REGISTRY_BODY).first)
            host.driver.stop()
            // After stop the HTTP server no longer listens, so the connection itself fails.
            assertThrows<IOException> { host.get("/iclock/ping?SN=SN1") }
        }
    }

    @Test
    fun `run refuses without a licence`() {
        OmniTestHost().use { host ->
            assertThrows<Exception> { host.driver.run(host.globals, ThreadGroup("test")) }
            assertThrows<IOException> { host.get("/iclock/health-check") }
        }
    }

    @Test
    fun `registry answers a known door and stores its firmware`() {
        OmniTestHost().use { host ->
            val door = host.addDoor("SN1")
            host.start()
            // The fragment " Jan 1 2024" has no '=' and must be joined to FirmVer, giving "AC Ver
            // 5.7.8.3033, Jan 1 2024"; PushVersion stays a separate pair.
            val (status, body) = host.post("/iclock/registry?SN=SN1", "$REGISTRY_BODY, Jan 1 2024,PushVersion=3.1.2")
            assertEquals(200, status)
            assertTrue(body.matches(Regex("RegistryCode=\\w+")), body)
            assertEquals("AC Ver 5.7.8.3033, Jan 1 2024", host.state(door.unid, "Data", DevAspect.SOFTWARE_VERSION))
        }
    }

    @Test
    fun `a registry model mismatch raises one EXTERNAL event`() {
        OmniTestHost().use { host ->
            val door = host.addDoor("SN1", devMod = DevMod.DOOR_ZK_OMNI_AC20)
            host.start()
            // The door is pinned to AC20 and the body names OmniAC20, so no event is raised.
            host.post("/iclock/registry?SN=SN1", REGISTRY_BODY)
            assertEquals(emptyList<EvtCode>(), host.evtCodes(door.unid))
            // Two mismatched registrations give a single EXTERNAL event, so the mismatch is
            // reported once.
            repeat(2) { host.post("/iclock/registry?SN=SN1", "DeviceType=acc,~DeviceName=OmniAC30,FirmVer=x") }
            assertEquals(listOf(EvtCode.EXTERNAL), host.evtCodes(door.unid))
        }
    }

    @Test
    fun `registry refuses an unknown serial and missing parameters`() {
        OmniTestHost().start().use { host ->
            repeat(2) { assertEquals(400 to "registry=error\nError=Device not found", host.post("/iclock/registry?SN=X9", REGISTRY_BODY)) }
            assertEquals(listOf(EvtCode.UNKNOWN_DOOR_REJECTED to "X9"), host.evts().map { it.evtCode to it.devExternalId })
            // A request with no SN, or a body without ~DeviceName, is refused with 400 and raises
            // no further event.
            assertEquals(400, host.post("/iclock/registry", REGISTRY_BODY).first)
            assertEquals(400, host.post("/iclock/registry?SN=X9", "DeviceType=acc,FirmVer=x").first)
            assertEquals(1, host.evts().size)
        }
    }

    @Test
    fun `init answers a registered door and brings it online`() {
        OmniTestHost().use { host ->
            val door = host.addDoor("SN1")
            host.start()
            val init = "/iclock/cdata?SN=SN1&options=all&pushver=3.1.2&DeviceType=acc"
            // Before registry, init is acknowledged with OK but does not bring the door online.
            assertEquals(200 to "OK", host.get(init))
            assertNull(host.state(door.unid, "CommState"))
            val code = host.post("/iclock/registry?SN=SN1", REGISTRY_BODY).second
            val lines = host.get(init).second.lines()
            // After registry, the init reply starts with registry=ok and the registration code and
            // ends with the timeout setting.
            assertEquals(listOf("registry=ok", code), lines.take(2))
            assertEquals("TimeoutSec=10", lines.last())
            assertEquals("ONLINE", host.state(door.unid, "CommState"))
            assertEquals(listOf(EvtCode.DOOR_COMM_ONLINE), host.evtCodes(door.unid))
        }
    }

    @Test
    fun `init refuses other protocol modes and bad requests`() {
        OmniTestHost().use { host ->
            val door = host.addDoor("SN1")
            host.start()
            host.post("/iclock/registry?SN=SN1", REGISTRY_BODY)
            repeat(2) {
                val (status, body) = host.get("/iclock/cdata?SN=SN1&options=all&pushver=3.1.2&DeviceType=att")
                assertEquals(400, status)
                assertTrue(body.contains("Unsupported protocol mode"), body)
            }
            // Two refusals give one EXTERNAL event, and the door is left without a comm state.
            assertEquals(listOf(EvtCode.EXTERNAL), host.evtCodes(door.unid))
            assertNull(host.state(door.unid, "CommState"))
            assertEquals(400, host.get("/iclock/cdata?options=all").first)
            // The options value must be exactly "all".
            assertEquals(400, host.get("/iclock/cdata?SN=SN1&options=some").first)
        }
    }

    @Test
    fun `push sends the configuration and ping answers`() {
        OmniTestHost().use { host ->
            val door = host.addDoor("SN1")
            host.start()
            val (status, body) = host.post("/iclock/push?SN=SN1", "")
            assertEquals(200, status)
            val keys = "ServerVersion ServerName ErrorDelay RequestDelay TransTimes TransInterval TransTables Realtime SessionID TimeoutSec"
            // The configuration keys come one per line in this fixed order, with TimeoutSec last.
            assertEquals(keys.split(" "), body.lines().map { it.substringBefore('=') })
            assertEquals("TimeoutSec=10", body.lines().last())
            // Push alone brings the door online, with no earlier registry call.
            assertEquals("ONLINE", host.state(door.unid, "CommState"))
            assertEquals(200 to "OK", host.get("/iclock/ping?SN=SN1"))
        }
    }

    @Test
    fun `push and ping refuse an unknown or missing serial`() {
        OmniTestHost().start().use { host ->
            assertEquals(400, host.post("/iclock/push?SN=X9", "").first)
            assertEquals(400, host.get("/iclock/ping?SN=X9").first)
            // Two requests for X9 give one rejection event; requests without an SN raise none.
            assertEquals(listOf(EvtCode.UNKNOWN_DOOR_REJECTED), host.evts().map { it.evtCode })
            assertEquals(400, host.post("/iclock/push", "").first)
            assertEquals(400, host.get("/iclock/ping").first)
        }
    }

    @Test
    fun `a door goes offline when pings stop and back online after a ping`() {
        // A local cache backs the coordinator, so the test can edit the door state the driver
        // keeps there.
        val cache = LocalSerializingCacheImpl()
        OmniTestHost().use { host ->
            host.globals.driverCoordinator = DriverCoordinator(cache, "node1")
            val door = host.addDoor("SN1")
            host.start()
            host.connect("SN1")
            assertEquals("ONLINE", host.state(door.unid, "CommState"))
            // The door's last contact is made 16 minutes old in the driver's own state store.
            val store = DoorStatesBackingStoreImpl_DistributedCache(cache)
            store.update(store.get(door.unid)!!.apply { lastPing = System.currentTimeMillis() - 16 * 60_000L })
            // Runs one pass of the periodic state check on this thread; the comm-state change is
            // applied asynchronously, hence waitFor.
            host.driver.PeriodicDevStateRunnable().run()
            host.waitFor("offline") { host.state(door.unid, "CommState") == "OFFLINE" }
            // The ping refreshes the last contact, and the next periodic pass restores ONLINE.
            assertEquals(200 to "OK", host.get("/iclock/ping?SN=SN1"))
            host.driver.PeriodicDevStateRunnable().run()
            host.waitFor("online again") { host.state(door.unid, "CommState") == "ONLINE" }
            // Each transition raises one event: online on connect, then offline, then online
            // again.
            assertEquals(listOf(EvtCode.DOOR_COMM_ONLINE, EvtCode.DOOR_COMM_OFFLINE, EvtCode.DOOR_COMM_ONLINE), host.evtCodes(door.unid))
        }
    }

    @Test
    fun `the health check answers and fails once stopped`() {
        OmniTestHost().start().use { host ->
            host.driver.healthCheck()
            assertTrue(host.globals.healthCheckHandler.handlingGetHealthCheck(), "healthCheck() polls /iclock/health-check")
            assertEquals(200, host.get("/iclock/health-check").first)
            host.driver.stop()
            // Once the driver is stopped, healthCheck throws.
            assertThrows<Exception> { host.driver.healthCheck() }
        }
    }
}
