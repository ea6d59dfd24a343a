/*
 * Drives the command channel between the driver and a registered door. A getrequest poll returns a
 * batch of C:<id>:<command> lines, a devicecmd post returns one result per command, and querydata
 * posts carry option and table replies. seed stores a door with a card, a holiday, a schedule, a
 * Wiegand format and two biometric samples. settle registers the door and accepts batches until
 * the poll answers "OK", so later database changes show up as UPDATE or DELETE commands on the
 * next poll. Accepted results advance per-object sync state rows, while repeated rejections park
 * an object and raise an EXTERNAL event.
 */
package z9.drivers.zkteco.omni

import java.math.BigInteger
import java.sql.Time
import java.text.SimpleDateFormat
import org.hibernate.LockMode
import org.hibernate.Session
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import z9.om.cred.CardPin
import z9.om.cred.Cred
import z9.om.cred.bio.BioAspect
import z9.om.cred.bio.BioFormat
import z9.om.cred.bio.BioSample
import z9.om.cred.bio.BioSampleData
import z9.om.cred.bio.BioTechnology
import z9.om.cred.dataformat.DataFormatField
import z9.om.cred.dataformat.binary.BinaryFormat
import z9.om.cred.dataformat.binary.FieldBinaryElement
import z9.om.cred.dataformat.binary.ParityBinaryElement
import z9.om.cred.priv.CredPrivBinding
import z9.om.dev.ApbConfig
import z9.om.dev.ApbMethod
import z9.om.dev.DoorMode
import z9.om.dev.MultiCredDoorAccessRestriction
import z9.om.dev.MultiCredDoorAccessRestrictionElement
import z9.om.dev.state.DevAspect
import z9.om.dev.types.Door
import z9.om.credholder.CredHolderType
import z9.om.credholder.DoorAccessModifiers
import z9.om.evt.EvtCode
import z9.om.sched.Hol
import z9.om.sched.HolType
import z9.om.sched.Sched
import z9.om.sched.SchedDay
import z9.om.sched.SchedElement
import z9.om.sched.SchedRestriction
import z9.om.sync.SyncObjType
import z9.om.sync.SyncStateElement

/** Jobs 5-7: the command poll, the device's command results and its query replies. */
class SyncTest {
    /**
     * addDoor also makes this serial the door's external id, which is how the driver finds the
     * door for requests with SN=SN1.
     */
    private val sn = "SN1"

    /** What the seeded door holds: the card's holder (its device PIN) and the Wiegand format, schedule and holiday. */
    private class Seed(val door: Door, val card: Cred, val pin: Int, val format: BinaryFormat, val sched: Sched, val hol: Hol)

    /** A door with a 26-bit format, a holiday of a holiday type, a Monday schedule and a card restricted to it with a fingerprint and a face. */
    private fun OmniTestHost.seed(): Seed {
        val door = addDoor(sn)
        val card = addCard(door, 0x1234)
        /**
         * The door and card were committed by their own helpers, so the card is reloaded into this
         * session before the schedule and samples are attached to it.
         */
        return tx { s ->
            val holType = HolType().also { s.save(it) }
            // A yearly repeating holiday in one holiday type, sent below as Holiday=20301225 with
            // HolidayType=1 and Loop=1.
            val hol = Hol().also { it.date = SimpleDateFormat("yyyy-MM-dd").parse("2030-12-25"); it.holTypes.add(holType); it.isRepeat = true; s.save(it) }
            // One element: Mondays from 08:30 to 12:00. setSched links the element back to the
            // schedule.
            val sched = Sched()
            sched.elements.add(SchedElement().also {
                it.setSched(sched); it.schedDays.add(SchedDay.MON); it.start = Time.valueOf("08:30:00"); it.stop = Time.valueOf("12:00:00")
            })
            s.save(sched)
            val cred = s.get(Cred::class.java, card.unid)
            // Only the binding created by addCard gets the restriction. This is what gives the
            // card AuthorizeTimezoneId=2 instead of an unrestricted authorization.
            cred.privBindings.first().schedRestriction = SchedRestriction().also { it.sched = sched }
            addBio(s, cred, BioTechnology.FINGERPRINT, BioFormat.FINGERPRINT_ZK_ACCESS)
            addBio(s, cred, BioTechnology.FACE, BioFormat.FACE_JPEG)
            // Two parity elements plus facility-code and card-number fields over 26 bits, sent as
            // wgformat ID=1.
            val format = BinaryFormat("H10301", 26, 26, arrayOf(
                ParityBinaryElement(0, false, 1, 12), FieldBinaryElement(1, 8, DataFormatField.FACILITY_CODE),
                FieldBinaryElement(9, 16, DataFormatField.CRED_NUM), ParityBinaryElement(25, true, 13, 12)))
            s.save(format)
            // pin is the holder's unid, which the driver uses as the device PIN.
            Seed(door, cred, cred.credHolder.unid, format, sched, hol)
        }
    }

    private fun addBio(s: Session, cred: Cred, technology: BioTechnology, format: BioFormat) {
        val sample = BioSample().also {
            it.cred = cred; it.enabled = true; it.technology = technology; it.format = format
            // Only the fingerprint gets an aspect, the right index finger, which appears as
            // FingerID=6 in templatev10.
            if (technology == BioTechnology.FINGERPRINT) it.aspect = BioAspect.FINGERPRINT_INDEX_RIGHT
        }
        // Every sample gets the same base64 bytes; the fingerprint update carries them as
        // Template.
        sample.data = BioSampleData(sample).also { it.bytesBase64 = "QUJD" }
        cred.bioSamples.add(sample)
        s.save(sample)
    }

    /** A further card of [holderOf]'s holder, bound to the door. */
    private fun OmniTestHost.addCardOfSameHolder(door: Door, holderOf: Cred, cardNum: Long): Cred = tx { s ->
        val holder = s.get(Cred::class.java, holderOf.unid).credHolder
        // The new card shares the holder and has no PIN, so one device PIN carries two card
        // numbers.
        Cred().also { cred ->
            cred.name = "Card $cardNum"; cred.enabled = true; cred.credHolder = holder
            cred.cardPin = CardPin().also { it.credNum = BigInteger.valueOf(cardNum) }
            cred.privBindings.add(CredPrivBinding().also { it.cred = cred; it.devAsDoorAccessPriv = door })
            holder.creds.add(cred)
            s.save(cred)
        }
    }

    private fun OmniTestHost.unbind(cred: Cred) = tx { s ->
        val c = s.get(Cred::class.java, cred.unid)
        // Deletes every binding and empties the collection, so the credential no longer opens any
        // door.
        c.privBindings.onEach { s.delete(it) }.clear()
        c.name = c.name + " (unbound)" // a binding change reaches the driver as a new version of the credential
    }

    /** The device's results for every command of [batch]; each line `ID=<id>&Return=<ret>&CMD=DATA`. */
    private fun OmniTestHost.reply(batch: String, ret: (String) -> Int = { 0 }): String {
        // Each C:<id>:<command> line gets a result line with its id and a return code chosen from
        // the command text, 0 by default.
        val lines = Regex("""C:(\d+):([^\r\n]*)""").findAll(batch).map { "ID=${it.groupValues[1]}&Return=${ret(it.groupValues[2])}&CMD=DATA" }
        return post("/iclock/devicecmd?SN=$sn", lines.joinToString("\n")).second
    }

    /** Registers the door, then polls and accepts every command until nothing is pending. */
    private fun OmniTestHost.settle() {
        connect(sn)
        // There is no limit on rounds. Each batch is accepted, so the next poll sends whatever is
        // still pending, until "OK".
        while (true) {
            val batch = get("/iclock/getrequest?SN=$sn").second
            if (batch == "OK") return
            reply(batch)
        }
    }

    // ---- job 5: the command poll

    @Test
    fun `the poll sends GET OPTIONS, then the door's sync batch`() = OmniTestHost().use { host ->
        val seed = host.seed()
        host.start().connect(sn)
        // The first poll after connect carries only GET OPTIONS, as command 1.
        assertEquals("C:1:GET OPTIONS FirmVer,~SerialNumber,MachineTZ,DaylightSavingTimeOn,DLSTMode,DateFmtFunOn,Door1InTimeAPB,Door1MultiCardOpenDoor,Door1FirstCardOpenDoor",
            host.poll(sn))
        val pin = seed.pin
        val expected = listOf(
            "C:2:DATA QUERY tablename=user,fielddesc=*,filter=*",
            "DATA UPDATE wgformat ID=1\tFormatName=H10301\tCardFormat=pssssssssccccccccccccccccp:eeeeeeeeeeeeoooooooooooo",
            "DATA UPDATE holiday Holiday=20301225\tHolidayType=1\tLoop=1",
            "DATA UPDATE timezone TimezoneId=2\tSunTime1=0\tSunTime2=0\tSunTime3=0\tMonTime1=54396080\t",
            "DATA UPDATE user CardNo=\tPin=$pin\tPassword=\tGroup=0\tStartTime=0\tEndTime=0\tName=Holder 4660\tPrivilege=0\tDisable=0",
            "DATA UPDATE extuser Pin=$pin\tFunSwitch=0",
            "DATA UPDATE userauthorize Pin=$pin\tAuthorizeTimezoneId=2\tAuthorizeDoorId=1",
            "DATA UPDATE mulcarduser Pin=$pin\tCardNo=1234\tLossCardFlag=0\tCardType=0",
            "DATA UPDATE templatev10 Pin=$pin\tFingerID=6\tValid=1\tTemplate=QUJD",
            "DATA UPDATE biophoto PIN=$pin\tType=9\t")
        val batch = host.poll(sn)
        // Each fragment must occur and at ascending positions. So formats, holidays and timezones
        // precede the user row, its authorization, card, fingerprint and photo. The card goes in
        // mulcarduser as hex 1234 while the user row's CardNo stays empty.
        val at = expected.map { batch.indexOf(it) }
        assertTrue(at.none { it < 0 } && at == at.sorted(), "in this order: $expected\nbut got: $batch")
    }

    @Test
    fun `removed objects become deletes`() = OmniTestHost().use { host ->
        val seed = host.seed()
        host.start().settle()
        // Bindings are cleared of the schedule before the schedule itself is deleted, so nothing
        // still points at it.
        host.tx { s ->
            s.delete(s.get(BinaryFormat::class.java, seed.format.unid))
            s.delete(s.get(Hol::class.java, seed.hol.unid))
            s.createQuery("from CredPrivBinding", CredPrivBinding::class.java).list().forEach { it.schedRestriction = null }
            s.delete(s.get(Sched::class.java, seed.sched.unid))
            val cred = s.get(Cred::class.java, seed.card.unid)
            // The sample is removed from the collection as well as deleted, so the credential no
            // longer lists it.
            cred.bioSamples.first { it.technology == BioTechnology.FINGERPRINT }.let { cred.bioSamples.remove(it); s.delete(it) }
        }
        val batch = host.poll(sn)
        // Each removed object is deleted by the key it was sent with: format ID, holiday date,
        // timezone id, and PIN with finger id.
        listOf("DATA DELETE wgformat ID=1", "DATA DELETE holiday Holiday=20301225", "DATA DELETE timezone TimezoneId=2",
            "DATA DELETE templatev10 Pin=${seed.pin}\tFingerID=6").forEach { assertTrue(it in batch, "$it in $batch") }
    }

    @Test
    fun `an edited schedule and format keep their slots, so their deletes still reach the door`() = OmniTestHost().use { host ->
        val seed = host.seed()
        host.start().settle()
        host.tx { s ->
            val sched = s.get(Sched::class.java, seed.sched.unid)
            sched.elements.add(SchedElement().also {
                it.setSched(sched); it.schedDays.add(SchedDay.SAT); it.start = Time.valueOf("09:00:00"); it.stop = Time.valueOf("13:00:00")
            })
            s.lock(sched, LockMode.OPTIMISTIC_FORCE_INCREMENT) // the host saves an edited schedule as a new version
            s.get(BinaryFormat::class.java, seed.format.unid).name = "Edited"
        }
        val edited = host.poll(sn)
        // The edited schedule and format are sent again under their old TimezoneId=2 and ID=1.
        assertTrue("DATA UPDATE timezone TimezoneId=2\t" in edited && "DATA UPDATE wgformat ID=1\tFormatName=Edited" in edited, edited)
        // Accepting the edited batch records the new versions, so the deletes below refer to the
        // same slots.
        host.reply(edited)
        host.tx { s ->
            s.delete(s.get(BinaryFormat::class.java, seed.format.unid))
            s.createQuery("from CredPrivBinding", CredPrivBinding::class.java).list().forEach { it.schedRestriction = null }
            s.delete(s.get(Sched::class.java, seed.sched.unid))
        }
        val batch = host.poll(sn)
        listOf("DATA DELETE wgformat ID=1", "DATA DELETE timezone TimezoneId=2").forEach { assertTrue(it in batch, "$it in $batch") }
    }

    @Test
    fun `creds that no longer open the door are revoked`() = OmniTestHost().use { host ->
        val seed = host.seed()
        val second = host.addCardOfSameHolder(seed.door, seed.card, 0xbeef)
        host.start().settle()
        host.unbind(second)
        val lost = host.poll(sn)
        // Losing one of two cards only marks that card lost, 0xbeef sent as "beef", because the
        // holder still has another card; nothing is deleted.
        assertTrue("DATA UPDATE mulcarduser Pin=${seed.pin}\tCardNo=beef\tLossCardFlag=1\tCardType=1" in lost, lost)
        assertFalse("DATA DELETE" in lost, lost)
        host.reply(lost)
        host.unbind(seed.card)
        val gone = host.poll(sn)
        // Matches both Pin= and PIN=, because biophoto uses the capitalised key.
        val deletes = Regex("DATA DELETE (\\w+) P(?:in|IN)=${seed.pin}\\b").findAll(gone).map { it.groupValues[1] }.toList()
        // With no card left, the holder's rows are deleted in this order: authorization,
        // fingerprint, photo, card, extended user, then the user row.
        assertEquals(listOf("userauthorize", "templatev10", "biophoto", "mulcarduser", "extuser", "user"), deletes, gone)
    }

    @Test
    fun `a disabled cred marks its card lost and drops its biometrics`() = OmniTestHost().use { host ->
        val seed = host.seed()
        host.start().settle()
        // Disabling keeps the binding. The card is therefore marked lost rather than deleted,
        // while its fingerprint and photo are deleted.
        host.tx { s -> s.get(Cred::class.java, seed.card.unid).enabled = false }
        val batch = host.poll(sn)
        assertTrue("DATA UPDATE mulcarduser Pin=${seed.pin}\tCardNo=1234\tLossCardFlag=1" in batch, batch)
        assertTrue("DATA DELETE templatev10 Pin=${seed.pin}\tFingerID=6" in batch, batch)
        assertTrue("DATA DELETE biophoto PIN=${seed.pin}" in batch, batch)
    }

    // ---- job 6: command results

    @Test
    fun `accepted results advance the sync state`() = OmniTestHost().use { host ->
        val seed = host.seed()
        host.start().connect(sn)
        // The first poll returns GET OPTIONS, which is left unanswered; the second returns the
        // sync batch, which is accepted whole.
        host.poll(sn)
        val batch = host.poll(sn)
        host.reply(batch)
        assertEquals("OK", host.get("/iclock/getrequest?SN=$sn").second)
        // Reads only top-level rows (parentUnid null) for this door's destination key, mapping
        // object type to remote tag.
        val rows = host.tx { s -> s.createQuery("from SyncStateElement where destinationKey = :k and parentUnid is null", SyncStateElement::class.java)
            .setParameter("k", seed.door.unid.toString()).list() }.associate { it.objType to it.remoteTag }
        // The credential's remote tag joins a prefix, the PIN and the hex card number.
        assertEquals("MCU:${seed.pin}:1234", rows[SyncObjType.CRED])
        assertEquals(setOf(SyncObjType.DEV, SyncObjType.DATA_FORMAT, SyncObjType.HOL, SyncObjType.SCHED, SyncObjType.CRED, SyncObjType.BIO_SAMPLE_DATA), rows.keys)
    }

    @Test
    fun `a repeated rejection parks the object and raises one event`() = OmniTestHost().use { host ->
        host.addDoor(sn)
        // A single 26-bit card-number field with no parity elements.
        val format = host.tx { s -> BinaryFormat("Plain", 26, 26, arrayOf(FieldBinaryElement(0, 26, DataFormatField.CRED_NUM))).also { s.save(it) } }
        host.start().connect(sn)
        host.poll(sn)
        // Every command returns 0 except wgformat ones, which return -621.
        fun reject(batch: String) = host.reply(batch) { if ("wgformat" in it) -621 else 0 }
        reject(host.poll(sn))
        // After one rejection the format is sent again. After the second it is parked, so the
        // following poll is "OK".
        reject(host.poll(sn).also { assertTrue("DATA UPDATE wgformat" in it, "retried after one rejection: $it") })
        assertEquals("OK", host.get("/iclock/getrequest?SN=$sn").second)
        val evt = host.evts().single { it.evtCode == EvtCode.EXTERNAL }
        // The event data names the object type and unid together with the device's return code.
        assertTrue("DATA_FORMAT ${format.unid}" in evt.data && "-621" in evt.data, evt.data)
        host.tx { s -> s.get(BinaryFormat::class.java, format.unid).name = "Renamed" }
        // Changing a parked object makes it eligible to be sent again.
        assertTrue("DATA UPDATE wgformat ID=1\tFormatName=Renamed" in host.poll(sn), "a changed object is sent again")
    }

    @Test
    fun `a GET OPTIONS reply leads to SET OPTIONS and the multi-card and first-card batches`() = OmniTestHost().use { host ->
        val door = host.addDoor(sn)
        val card = host.addCard(door, 0x1234)
        host.tx { s ->
            val d = s.get(Door::class.java, door.unid)
            // Kolkata is UTC+05:30 and daylight saving is ignored, giving MachineTZ=+0530 and
            // DaylightSavingTimeOn=0. The timed anti-passback duration of 30 becomes
            // Door1InTimeAPB=30.
            d.timeZone = "Asia/Kolkata"; d.ignoreDaylightSavings = true
            val config = d.doorConfig
            config.apbConfig = ApbConfig().also { it.apbMethod = ApbMethod.DOOR; it.apbTimed = true; it.apbTimedDuration = 30 }
            config.defaultDoorMode = DoorMode().also { it.firstCredUnlock = true }
            val type = CredHolderType().also { s.save(it) }
            // One element requiring two credentials of holders of this type, sent as a multimcard
            // row with two groups set to 1.
            config.multiCredDoorAccessRestriction = MultiCredDoorAccessRestriction().also { r ->
                r.elements.add(MultiCredDoorAccessRestrictionElement().also { it.setRestriction(r); it.credHolderType = type; it.credCount = 2 })
                s.save(r)
            }
            s.get(Cred::class.java, card.unid).credHolder.doorAccessModifiers = DoorAccessModifiers().also { it.firstCredUnlock = true }
        }
        host.start().settle()
        val pin = host.tx { s -> s.get(Cred::class.java, card.unid).credHolder.unid }
        // The GET OPTIONS result carries the device's values after a newline. They differ from the
        // door's settings, so a SET OPTIONS follows.
        host.post("/iclock/devicecmd?SN=$sn", "ID=1&Return=0&CMD=GET OPTIONS\nFirmVer=AC Ver 5.7.8.3040,MachineTZ=+0000,DaylightSavingTimeOn=1," +
            "DLSTMode=0,Door1InTimeAPB=0,MulCardUserFunOn=0,Door1MultiCardOpenDoor=0,Door1FirstCardOpenDoor=0")
        // endsWith leaves the command id free.
        assertTrue(host.poll(sn).endsWith(":SET OPTIONS MachineTZ=+0530,DaylightSavingTimeOn=0,Door1InTimeAPB=30,MulCardUserFunOn=1,Door1MultiCardOpenDoor=1,Door1FirstCardOpenDoor=1"))
        val multi = host.poll(sn)
        // Existing multi-card rows are deleted before the new row is written for door 1.
        assertTrue("DATA DELETE multimcard" in multi && "DATA UPDATE multimcard Index=0\tDoorId=1\tGroup1=1\tGroup2=1\tGroup3=\t" in multi, multi)
        val first = host.poll(sn)
        // First-card rows are all deleted, then the holder with firstCredUnlock is added for door
        // 1.
        assertTrue("DATA DELETE firstcard *" in first && "DATA UPDATE firstcard DoorID=1\tTimezoneID=1\tPin=$pin" in first, first)
        // The firmware version in the reply is stored as the door's software version state.
        assertEquals("AC Ver 5.7.8.3040", host.aspectStates(door.unid).single { it.aspect == DevAspect.SOFTWARE_VERSION }.value)
    }

    // ---- job 7: query data

    @Test
    fun `an options query reply that matches needs no SET OPTIONS`() = OmniTestHost().use { host ->
        val door = host.addDoor(sn)
        host.tx { s -> s.get(Door::class.java, door.unid).timeZone = "UTC" }
        host.start().settle()
        // The reported values match what the UTC door needs, so no SET OPTIONS is queued.
        assertEquals(200 to "OK", host.post("/iclock/querydata?SN=$sn&type=options&cmdid=1", "MachineTZ=+0000,DaylightSavingTimeOn=1," +
            "Door1InTimeAPB=0,MulCardUserFunOn=1,Door1MultiCardOpenDoor=0,Door1FirstCardOpenDoor=0"))
        // After a matching options reply, only the first-card clean-up is queued.
        assertTrue(host.poll(sn).matches(Regex("C:\\d+:DATA DELETE firstcard \\*\\s*")), "only the first-card clean-up")
        assertEquals("OK", host.get("/iclock/getrequest?SN=$sn").second)
    }

    @Test
    fun `a user table reply queues deletes for pushed PINs the door no longer authorizes`() = OmniTestHost().use { host ->
        val door = host.addDoor(sn)
        val stays = host.addCard(door, 0x1111)
        val goes = host.addCard(door, 0x2222)
        host.start().settle()
        host.unbind(goes)
        val (stayPin, goPin) = host.tx { s -> listOf(stays, goes).map { s.get(Cred::class.java, it.unid).credHolder.unid } }
        // Three user rows: the PIN still authorized, the unbound PIN, and 999, which the door
        // reports but the driver never pushed.
        val rows = listOf(stayPin, goPin, 999).joinToString("\n") { "user uid=$it\tcardno=\tpin=$it\tpassword=\tgroup=0\tname=x\tprivilege=0\tdisable=0" }
        // A table packet is answered with its row count, here user=3.
        assertEquals(200 to "user=3", host.post("/iclock/querydata?SN=$sn&type=tabledata&cmdid=2&tablename=user&count=3&packcnt=1&packidx=1", rows))
        assertEquals(200 to "OK", host.post("/iclock/querydata?SN=$sn&type=tabledata&cmdid=2&tablename=templatev10&count=1", "templatev10 pin=1"))
        val batch = host.poll(sn)
        val deleted = Regex("DATA DELETE (\\w+) P(?:in|IN)=(\\d+)").findAll(batch).map { it.groupValues[1] + ":" + it.groupValues[2] }.toList()
        // Deletes are queued only for the unbound holder's PIN; the still authorized PIN and 999
        // are left alone.
        assertEquals(listOf("userauthorize", "templatev10", "biophoto", "biophoto", "mulcarduser", "extuser", "user").map { "$it:$goPin" }, deleted, batch)
    }
}
