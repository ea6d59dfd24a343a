/*
 * Posts rtstate lines and checks the aspect states stored for the door. Each line has a time plus
 * tab-separated sensor, relay and alarm fields. The hex alarm bits set the forced, held, tamper,
 * power, battery and duress states, relay sets DOOR_UNLOCKED and sensor sets DOOR_OPEN. When one
 * post holds several lines, only the last line's values remain.
 */
package z9.drivers.zkteco.omni

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** Job 9: real-time state (`table=rtstate`) stored as the door's aspect states. */
class RealTimeStateTest {
    /**
     * Every line gets the same time prefix, and the body ends with a newline.
     */
    private fun OmniTestHost.rtstate(vararg lines: String) =
        post("/iclock/cdata?SN=SN1&table=rtstate", lines.joinToString("\n") { "time=2024-01-02 03:04:05\t$it" } + "\n")

    /** kind/aspect → value; the comm states are left out. */
    private fun OmniTestHost.states(doorUnid: Int) =
        aspectStates(doorUnid).filter { !it.kind.startsWith("Comm") }.associate { "${it.kind}/${it.aspect}" to it.value }

    /**
     * Besides the three active bits, every other alarm-driven state is present in its normal
     * value. relay=01 adds DOOR_UNLOCKED as ACTIVE.
     */
    private val alarm15 = mapOf( // bits 0, 2, 4: forced open, duress PIN, held open
        "ActivityState/DOOR_FORCED" to "ACTIVE", "ActivityState/DOOR_HELD" to "ACTIVE", "TamperState/null" to "NORMAL",
        "PowerState/null" to "PRIMARY_POWER", "BatteryState/null" to "BATTERY_OK", "TamperState/SECONDARY_TAMPER" to "NORMAL",
        "ExternalState/EXTERNAL_0" to "Duress PIN", "ActivityState/DOOR_UNLOCKED" to "ACTIVE")

    @Test
    fun `alarm bits and the relay are stored as the door's states`() = OmniTestHost().use { h ->
        val door = h.addDoor("SN1")
        h.start()
        assertEquals(200 to "OK", h.rtstate("relay=01\talarm=1500000000000000"))
        assertEquals(alarm15, h.states(door.unid))
    }

    @Test
    fun `of several lines the last one wins`() = OmniTestHost().use { h ->
        val door = h.addDoor("SN1")
        h.start()
        // bits 1, 3, 5, 6, 7: tamper, duress finger, mains and battery failure, reader tamper; nothing of the first line leaks
        h.rtstate("relay=01\talarm=1500000000000000", "alarm=EA00000000000000")
        assertEquals(mapOf(
            "ActivityState/DOOR_FORCED" to "INACTIVE", "ActivityState/DOOR_HELD" to "INACTIVE", "TamperState/null" to "TAMPER",
            "PowerState/null" to "OFF_PRIMARY_POWER", "BatteryState/null" to "BATTERY_FAIL", "TamperState/SECONDARY_TAMPER" to "TAMPER",
            "ExternalState/EXTERNAL_0" to "Duress Fingerprint"),
            h.states(door.unid))
    }

    @Test
    fun `a short alarm or a bad hex or empty field is ignored while the rest is stored`() = OmniTestHost().use { h ->
        val door = h.addDoor("SN1")
        h.start()
        // The two-digit alarm is too short, "zz" is not hex and door is empty, so only relay=00 is
        // stored, as DOOR_UNLOCKED INACTIVE.
        assertEquals(200 to "OK", h.rtstate("sensor=zz\trelay=00\talarm=15\tdoor="))
        assertEquals(mapOf("ActivityState/DOOR_UNLOCKED" to "INACTIVE"), h.states(door.unid))
    }

    @Test
    fun `the sensor reports door 1 open or closed`() = OmniTestHost().use { h ->
        val door = h.addDoor("SN1")
        h.start()
        // sensor=02 reads as open and 01 as closed, and the second post replaces the first value.
        h.rtstate("sensor=02\trelay=00\talarm=0000000000000000")
        assertEquals("ACTIVE", h.states(door.unid)["ActivityState/DOOR_OPEN"])
        h.rtstate("sensor=01\trelay=00\talarm=0000000000000000")
        assertEquals("INACTIVE", h.states(door.unid)["ActivityState/DOOR_OPEN"])
    }
}
