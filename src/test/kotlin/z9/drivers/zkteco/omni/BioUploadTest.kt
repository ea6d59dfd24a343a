/*
 * Drives a test host through the device upload endpoint and checks what becomes of each biometric
 * row. Fingerprint templates, face and palm photos and biodata templates are posted as tabledata
 * bodies. The stored BioSample rows and their sync-state tags are then read back in separate
 * transactions. The reply body counts the rows taken, so a skipped row shows up as a lower count.
 * The biodata test flips the driver's static push mode and restores it in a finally block, since
 * every later test reads that value.
 */
package z9.drivers.zkteco.omni

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import z9.om.cred.bio.BioAspect
import z9.om.cred.bio.BioFormat
import z9.om.cred.bio.BioSample
import z9.om.evt.EvtCode
import z9.om.sync.SyncObjType
import z9.om.sync.SyncStateElement

/** Job 10: biometric uploads (`table=tabledata`), options upload and the unsupported ATTLOG/OPERLOG mode. */
class BioUploadTest {
    /**
     * Builds the tabledata URL with count set to the number of rows and prefixes each body line
     * with the table name and a space, so upload("biophoto", a, b) posts two lines that each start
     * with "biophoto ".
     */
    private fun OmniTestHost.upload(table: String, vararg rows: String) =
        post("/iclock/cdata?SN=SN1&table=tabledata&tablename=$table&count=${rows.size}", rows.joinToString("\n") { "$table $it" })

    /**
     * Reads samples in unid order and touches each credential's holder and template tag inside the
     * transaction, so the assertions can still read those associations after the session closes.
     */
    private fun OmniTestHost.samples(): List<BioSample> = tx { s ->
        s.createQuery("from BioSample order by unid", BioSample::class.java).list().onEach { it.cred.credHolder; it.cred.credTemplate?.tag }
    }

    /**
     * Lists the remote tags of BIO_SAMPLE_DATA sync elements in unid order; each stored sample is
     * expected to leave one tag, built from the pin and the finger or photo type.
     */
    private fun OmniTestHost.bioTags(): List<String> = tx { s ->
        s.createQuery("from SyncStateElement where objType = :t order by unid", SyncStateElement::class.java)
            .setParameter("t", SyncObjType.BIO_SAMPLE_DATA).list().map { it.remoteTag }
    }

    @Test
    fun `a fingerprint is stored on the card's credential and not pushed back`() = OmniTestHost().use { h ->
        val door = h.addDoor("SN1")
        val card = h.addCard(door, 0x1234)
        h.start()
        h.connect("SN1")
        val pin = card.credHolder.unid
        // The reply counts the rows stored. The row has fingerid 22 and no separate duress field,
        // yet the next assertion expects the right index finger with duress set.
        assertEquals(200 to "templatev10=1", h.upload("templatev10", "size=8\tuid=1\tpin=$pin\tfingerid=22\tvalid=1\ttemplate=QUJDREVGR0g=\tresverd=\tendtag="))
        val sample = h.samples().single()
        assertEquals(listOf(card.unid, BioAspect.FINGERPRINT_INDEX_RIGHT, BioFormat.FINGERPRINT_ZK_ACCESS, true),
            listOf(sample.cred.unid, sample.aspect, sample.format, sample.duress))
        // The tag is FP, then the pin, then the fingerid as sent.
        assertEquals(listOf("FP:$pin:22"), h.bioTags())
        h.poll("SN1") // GET OPTIONS
        // The second poll is the user batch. It must carry the card's user row but no templatev10
        // line, so a sample that came from the device is not sent back to it.
        val batch = h.poll("SN1")
        assertTrue("DATA UPDATE user" in batch, batch)
        assertFalse("templatev10" in batch, batch)
    }

    @Test
    fun `face and palm photos go to separate bio credentials of the holder in multi-card mode`() = OmniTestHost().use { h ->
        val card = h.addCard(h.addDoor("SN1"), 0x1234)
        h.start()
        val pin = card.credHolder.unid
        val face = "pin=$pin\tfilename=f.jpg\ttype=9\tsize=8\tcontent=QUJDREVGR0g="
        assertEquals(200 to "biophoto=2", h.upload("biophoto", face, "pin=$pin\tfilename=p.jpg\ttype=10\tsize=8\tcontent=QUJDREVGR0g="))
        // Sending the same pin and type again counts one row but still leaves two samples, so the
        // face sample is replaced rather than added.
        assertEquals(200 to "biophoto=1", h.upload("biophoto", face)) // again: updated in place
        // Samples come back in unid order, so the face sample, stored first, is the first one
        // destructured.
        val (faceSample, palmSample) = h.samples().also { assertEquals(2, it.size) }
        assertEquals(listOf(BioFormat.FACE_JPEG, "BIO_FACE_ZK_ACCESS", pin), listOf(faceSample.format, faceSample.cred.credTemplate.tag, faceSample.cred.credHolder.unid))
        assertEquals(listOf(BioFormat.PALM_JPEG, "BIO_PALM_ZK_ACCESS", pin), listOf(palmSample.format, palmSample.cred.credTemplate.tag, palmSample.cred.credHolder.unid))
        // The photos get credentials of their own rather than the card's credential.
        assertNotEquals(card.unid, faceSample.cred.unid)
        assertEquals(listOf("BIO:$pin:9", "BIO:$pin:10"), h.bioTags())
    }

    @Test
    fun `biodata is taken only when the push mode is biodata, which then skips face photos`() = OmniTestHost().use { h ->
        val card = h.addCard(h.addDoor("SN1"), 0x1234)
        h.start()
        val pin = card.credHolder.unid
        val faceTemplate = "pin=$pin\tno=0\tindex=0\tvalid=1\tduress=0\ttype=9\tmajorver=5\tminorver=8\tformat=0\ttmp=QUJDREVGR0g="
        assertEquals(200 to "biodata=1", h.upload("biodata", faceTemplate)) // BIOPHOTO_ONLY: acknowledged, not stored
        assertEquals(emptyList<BioSample>(), h.samples())
        // VL_BIO_PUSH_MODE is static and shared by every test, so the finally block resets it even
        // when an upload throws.
        ZkOmniDriver.VL_BIO_PUSH_MODE = ZkOmniDriver.VlBioPushMode.BIODATA_ONLY
        try {
            h.upload("biodata", faceTemplate)
            // In BIODATA_ONLY mode this face photo must be skipped, which leaves the biodata
            // template as the only sample.
            h.upload("biophoto", "pin=$pin\tfilename=f.jpg\ttype=9\tsize=8\tcontent=QUJDREVGR0g=")
        } finally {
            ZkOmniDriver.VL_BIO_PUSH_MODE = ZkOmniDriver.VlBioPushMode.BIOPHOTO_ONLY
        }
        val sample = h.samples().single()
        // The row's majorver and minorver, 5 and 8, become the sample's format version.
        assertEquals(listOf(BioFormat.FACE_ZK_ACCESS, "BIO_FACE_ZK_ACCESS", 5, 8), listOf(sample.format, sample.cred.credTemplate.tag, sample.formatVersionMajor, sample.formatVersionMinor))
        assertEquals(listOf("BIODATA:$pin:9"), h.bioTags())
    }

    @Test
    fun `rows of unknown or foreign pins, without data, of unknown types or malformed are skipped`() = OmniTestHost().use { h ->
        val door = h.addDoor("SN1", h.addController(h.addAccount()))
        val pin = h.addCard(door, 0x1234).credHolder.unid
        val foreign = h.addCard(h.addDoor("SN2", h.addController(h.addAccount())), 0x5678).credHolder.unid
        h.start()
        // Holds the fields a row needs in order to be stored; each row below breaks one condition.
        val t = "valid=1\ttemplate=QUJDREVGR0g="
        // Of the six rows only the last is stored. The others have an unknown pin, another
        // account's pin, no template, fingerid 12, and a non-numeric pin. Hence templatev10=1.
        assertEquals(200 to "templatev10=1", h.upload("templatev10", "pin=999999\tfingerid=6\t$t", "pin=$foreign\tfingerid=6\t$t",
            "pin=$pin\tfingerid=6\tvalid=1", "pin=$pin\tfingerid=12\t$t", "pin=abc\tfingerid=6\t$t", "pin=$pin\tfingerid=5\t$t"))
        // Type 1 is neither face (9) nor palm (10), so the row is not counted; the same holds for
        // biodata on the next line.
        assertEquals(200 to "biophoto=0", h.upload("biophoto", "pin=$pin\ttype=1\tcontent=QUJD"))
        assertEquals(200 to "biodata=0", h.upload("biodata", "pin=$pin\ttype=1\ttmp=QUJD"))
        // Only the fingerid 5 row survives, and it maps to the right thumb.
        assertEquals(listOf(BioAspect.FINGERPRINT_THUMB_RIGHT), h.samples().map { it.aspect })
    }

    @Test
    fun `options and other tables are acknowledged, ATTLOG and OPERLOG reported once as unsupported`() = OmniTestHost().use { h ->
        val door = h.addDoor("SN1")
        h.start()
        assertEquals(200 to "OK", h.post("/iclock/cdata?SN=SN1&table=options", "~DeviceName=Omni,FirmVer=AC Ver 5.7.8.3033,IPAddress=10.0.0.2"))
        assertEquals(200 to "OK", h.post("/iclock/cdata?SN=SN1&table=tabledata&tablename=user", "user pin=1"))
        // ATTLOG is posted twice and OPERLOG once, and each is answered OK, yet the door gets only
        // one EXTERNAL event in all.
        for (table in listOf("ATTLOG", "ATTLOG", "OPERLOG")) {
            assertEquals(200 to "OK", h.post("/iclock/cdata?SN=SN1&table=$table&pushver=2.4.1", "1\t2024-01-02 03:04:05\t0"))
        }
        val external = h.evts().filter { it.evtCode == EvtCode.EXTERNAL }.single()
        assertEquals(door.unid, external.devUnid)
        // The event text names the att device type and the pushver taken from the query.
        assertTrue("DeviceType=att pushver=2.4.1" in external.data, external.data)
    }
}
