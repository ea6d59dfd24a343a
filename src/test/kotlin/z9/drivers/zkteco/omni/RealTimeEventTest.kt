/*
 * Posts rtlog records to the cdata endpoint and checks the Evt rows the driver stores. Each record
 * is a tab-joined line with a time and the test's fields, plus fixed event address, in/out status,
 * verify type and index fields. The event code chooses the Evt code and subcode. The card number
 * and PIN are matched against credentials within the door's account. A resent record is stored
 * only once. Comm-online events are filtered out before asserting.
 */
package z9.drivers.zkteco.omni

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import z9.om.evt.Evt
import z9.om.evt.EvtCode
import z9.om.evt.EvtSubCode
import z9.om.dev.state.DevAspect

/** Job 8: real-time events (`table=rtlog`) stored as Evt rows. */
class RealTimeEventTest {
    /**
     * Every record gets the same time and index, so posting the same fields twice sends an
     * identical record.
     */
    private fun OmniTestHost.rtlog(fields: String, serial: String = "SN1") =
        post("/iclock/cdata?SN=$serial&table=rtlog", "time=2024-01-02 03:04:05\t$fields\teventaddr=1\tinoutstatus=0\tverifytype=4\tindex=7")

    /** The stored events other than the comm-state ones. */
    private fun OmniTestHost.accessEvts(): List<Evt> = evts().filter { it.evtCode != EvtCode.DOOR_COMM_ONLINE }

    @Test
    fun `a granted card is stored once with the door, credential and holder`() = OmniTestHost().use { h ->
        val door = h.addDoor("SN1")
        val card = h.addCard(door, 0x1234)
        h.start()
        // The pin field carries the holder's unid, which the driver uses as the device PIN. cardno
        // is hex, so 1234 is stored as credNum "4660".
        val body = "pin=${card.credHolder.unid}\tcardno=1234\tevent=0"
        assertEquals(200 to "OK", h.rtlog(body))
        assertEquals(200 to "OK", h.rtlog(body)) // the device resends: not stored twice
        // single() fails if the resent record produced a second row.
        val evt = h.accessEvts().single()
        assertEquals(EvtCode.DOOR_ACCESS_GRANTED, evt.evtCode)
        assertEquals(listOf(door.unid, card.unid, card.credHolder.unid, "4660"), listOf(evt.devUnid, evt.credUnid, evt.credHolderUnid, evt.credNum))
        assertEquals("USED_CARD", evt.modifiers)
        assertNotNull(evt.hwDateTime)
    }

    @Test
    fun `a pin without a card names the holder, as a biometric grant in multi-card mode`() = OmniTestHost().use { h ->
        val door = h.addDoor("SN1")
        val card = h.addCard(door, 0x1234)
        h.start()
        // With no cardno the event names the holder but has no credential and no USED_CARD
        // modifier.
        h.rtlog("pin=${card.credHolder.unid}\tevent=0")
        val evt = h.accessEvts().single()
        assertEquals(listOf(null, card.credHolder.unid, null), listOf(evt.credUnid, evt.credHolderUnid, evt.modifiers))
    }

    @Test
    fun `a duress code adds a DURESS event for the same credential`() = OmniTestHost().use { h ->
        val door = h.addDoor("SN1")
        val card = h.addCard(door, 0x1234)
        h.start()
        h.rtlog("pin=${card.credHolder.unid}\tcardno=1234\tevent=101")
        // Event 101 gives two rows in this order. First comes the grant with DURESS and USED_CARD
        // modifiers, then a separate DURESS event for the same credential and door.
        val (granted, duress) = h.accessEvts()
        assertEquals(EvtCode.DOOR_ACCESS_GRANTED, granted.evtCode)
        assertEquals(setOf("DURESS", "USED_CARD"), granted.modifiers.split(",").toSet())
        assertEquals(listOf(EvtCode.DURESS, "DURESS", card.unid, door.unid), listOf(duress.evtCode, duress.modifiers, duress.credUnid, duress.devUnid))
    }

    @Test
    fun `codes map to denials, tamper and external events, unknown codes store nothing`() = OmniTestHost().use { h ->
        h.addDoor("SN1")
        h.start()
        // cardno ABCD read as hex is 43981. No card has that number, so the event is an
        // unknown-credential denial that keeps the number.
        h.rtlog("pin=0\tcardno=ABCD\tevent=27") // unknown card
        h.rtlog("pin=0\tevent=27")    // not registered, no card
        h.rtlog("pin=0\tevent=109")   // reader disassembled
        h.rtlog("pin=0\tevent=5")     // no platform code
        h.rtlog("pin=0\tevent=999")   // unknown to the driver
        // Five records give four events, since code 999 stores nothing. The destructuring expects
        // the other four in the order they were posted.
        val (unknownCard, unregistered, tamper, external) = h.accessEvts().also { assertEquals(4, it.size) }
        assertEquals(listOf(EvtCode.DOOR_ACCESS_DENIED, EvtSubCode.ACCESS_DENIED_UNKNOWN_CRED_NUM, "43981", null),
            listOf(unknownCard.evtCode, unknownCard.evtSubCode, unknownCard.credNum, unknownCard.credUnid))
        // Code 27 without a card falls back to the EXTERNAL subcode and keeps the device's own
        // code and text.
        assertEquals(listOf(EvtSubCode.EXTERNAL, "27", null), listOf(unregistered.evtSubCode, unregistered.externalSubCodeId, unregistered.credNum))
        assertNotNull(unregistered.externalSubCodeText)
        assertEquals(EvtCode.TAMPER to DevAspect.SECONDARY_TAMPER, tamper.evtCode to tamper.devAspect)
        assertEquals(listOf(EvtCode.EXTERNAL, "5", "Open door in normal open time period"),
            listOf(external.evtCode, external.externalEvtCodeId, external.externalEvtCodeText))
    }

    @Test
    fun `a card of another account is not matched, and a bad time is marked inaccurate`() = OmniTestHost().use { h ->
        val door = h.addDoor("SN1", h.addController(h.addAccount()))
        // The card is bound to SN2 under a second account. Card number 1234 reported by SN1
        // therefore matches no credential, although such a card exists.
        h.addCard(h.addDoor("SN2", h.addController(h.addAccount())), 0x1234)
        h.start()
        // Posted directly because rtlog always adds a valid time. An unparsable time still stores
        // the event, but with no hwDateTime and with INACCURATE_HW_TIME.
        h.post("/iclock/cdata?SN=SN1&table=rtlog", "time=garbage\tpin=0\tcardno=1234\tevent=0")
        val evt = h.accessEvts().single()
        assertEquals(listOf(door.unid, null, "4660"), listOf(evt.devUnid, evt.credUnid, evt.credNum))
        assertEquals(setOf("USED_CARD", "INACCURATE_HW_TIME"), evt.modifiers.split(",").toSet())
        assertNull(evt.hwDateTime)
    }

    @Test
    fun `a malformed record or an unknown door is refused and stores nothing`() = OmniTestHost().use { h ->
        h.addDoor("SN1")
        h.start()
        // A non-numeric event code gets 400 and an unknown serial number gets 503; neither stores
        // an event.
        assertEquals(400, h.rtlog("pin=0\tevent=abc").first)
        assertEquals(503, h.rtlog("pin=0\tevent=0", serial = "NOPE").first)
        assertEquals(emptyList<Evt>(), h.accessEvts())
    }
}
