/*
 * Tests firmware updates for doors end to end, from loading a bundle through the host's command
 * loop to the device fetching it. HostConsole feeds commands such as "firmware <model> <path>" and
 * "update <door> <id>" to the real command loop over pipes and reads one reply line per command.
 * firmwareBundle writes tar.gz bundles with chosen entries and manifest, which the validator tests
 * accept or refuse. A queued UPGRADE goes out on the next poll, and the file URL answers only for
 * the door that holds that outstanding command.
 */
package z9.drivers.zkteco.omni

import java.io.File
import java.io.IOException
import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.io.PrintStream
import java.net.URI
import java.security.MessageDigest
import java.text.ParseException
import java.util.zip.GZIPOutputStream
import kotlin.concurrent.thread
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import z9.daemon.Z9Daemon
import z9.om.dev.DevMod
import z9.om.evt.EvtCode
import z9.om.softwareupdate.SoftwareUpdate
import z9.platform.zkteco.omni.ZkOmniSoftwareUpdateFileValidatorFactory
import z9.platform.zkteco.omni.ZkOmniSoftwareUpdateFilenameParser

/** The host's command loop fed line by line, as the program runs it on standard input; closing it ends the loop (and stops the driver). */
internal class HostConsole(host: OmniTestHost) : AutoCloseable {
    /**
     * Commands are written here and reach the loop through the PipedInputStream connected to it.
     */
    private val lines = PipedOutputStream()
    private val replies = PipedInputStream()
    /**
     * Replies come through this stream; the loop's PrintStream flushes automatically, so each
     * printed line arrives at once.
     */
    private val reader = replies.bufferedReader()
    /**
     * The loop runs on its own thread because a piped stream blocks when a single thread both
     * writes and reads it.
     */
    private val loop = PipedInputStream(lines).let { input ->
        val output = PrintStream(PipedOutputStream(replies), true)
        thread { Z9Daemon.commandLoop(host.driver, host.globals, input, output) }
    }

    /**
     * Writes one command and blocks until the loop prints one line, so a command that prints
     * nothing or several lines would put later replies out of step.
     */
    fun run(line: String): String {
        lines.write("$line\n".toByteArray())
        lines.flush()
        return reader.readLine()
    }

    /**
     * Closing the command stream ends the loop's input, and join then waits up to five seconds for
     * the thread to exit.
     */
    override fun close() { lines.close(); loop.join(5000) }
}

/** A firmware bundle as ZKTeco ships it: a tar.gz with the top-level scripts and a manifest (null: none). */
internal fun firmwareBundle(
    dir: File, name: String, manifest: String? = "PlatformType SSD212\n~DeviceName\tOmniAC20\n",
    entries: List<String> = listOf("auto.sh", "kill.sh", "mgclean.sh", "language.tgz"),
): File {
    // Each listed entry holds a one-line shell header, and the manifest, when given, is stored as
    // data/updateoptions.cfg.
    val file = File(dir, name)
    TarArchiveOutputStream(GZIPOutputStream(file.outputStream())).use { tar ->
        val contents = entries.map { it to "#!/bin/sh\n" } + listOfNotNull(manifest?.let { "data/updateoptions.cfg" to it })
        for ((entry, text) in contents) {
            // The tar header carries the entry size ahead of the data, so the size is set from the
            // byte length before writing.
            tar.putArchiveEntry(TarArchiveEntry(entry).apply { size = text.toByteArray().size.toLong() })
            tar.write(text.toByteArray())
            tar.closeArchiveEntry()
        }
    }
    return file
}

/** Waits until the driver's executor has run what was queued (its health check runs a no-op on every executor thread). */
internal fun OmniTestHost.awaitDriverTasks() = driver.healthCheck()

class FirmwareTest {
    private val name20 = "update_SSD212_OmniAC20_20240115_Ver1.2.3.tgz"

    @Test
    fun `software update queues UPGRADE, serves the file to that door only and reports the result`() {
        OmniTestHost().use { host ->
            val parent = host.addController()
            val door = host.addDoor("SN1", parent, DevMod.DOOR_ZK_OMNI_AC20)
            host.addDoor("SN2", parent, DevMod.DOOR_ZK_OMNI_AC20)
            host.start()
            HostConsole(host).use { console ->
                val bundle = firmwareBundle(host.dir, name20)
                // The firmware command replies with the new software update's id.
                val su = console.run("firmware DOOR_ZK_OMNI_AC20 $bundle").toInt()
                host.connect("SN1")
                host.poll("SN1") // GET OPTIONS
                host.poll("SN1") // user table query
                // Computes the lowercase hex MD5 of the whole bundle, the form the UPGRADE command
                // carries.
                val md5 = MessageDigest.getInstance("MD5").digest(bundle.readBytes()).joinToString("") { "%02x".format(it) }
                val file = "/iclock/file?SN=SN1&url=softwareUpdate-$su"
                val before = host.evts().size

                host.driver.doorSoftwareUpdate(door.unid, su)
                host.awaitDriverTasks()
                // Ids 1 and 2 went to the two opening polls, so UPGRADE is command 3, and its url
                // names the update as softwareUpdate-<id>.
                assertEquals("C:3:UPGRADE type=1,checksum=$md5,size=${bundle.length()},url=softwareUpdate-$su", host.poll("SN1"))
                // SN2 has the same model and parent but no outstanding UPGRADE, so it is refused.
                assertEquals(404, host.get("/iclock/file?SN=SN2&url=softwareUpdate-$su").first)
                // Fetches the file through a plain URL stream and compares the raw bytes with the
                // bundle.
                assertArrayEquals(bundle.readBytes(), URI("http://localhost:${host.port}$file").toURL().readBytes())
                host.post("/iclock/devicecmd?SN=SN1", "ID=3&Return=0&CMD=UPGRADE")
                assertEquals(404, host.get(file).first) // served only while that UPGRADE is outstanding

                host.driver.doorSoftwareUpdate(door.unid, su)
                host.awaitDriverTasks()
                assertTrue(host.poll("SN1").startsWith("C:4:UPGRADE "))
                // Return=-12 reports the second upgrade as failed.
                host.post("/iclock/devicecmd?SN=SN1", "ID=4&Return=-12&CMD=UPGRADE")
                val evts = host.evts().drop(before)
                // The successful upgrade gives SOFTWARE_UPDATE with the version from the file
                // name, and the failed one gives EXTERNAL carrying the return code.
                assertEquals(listOf(EvtCode.SOFTWARE_UPDATE, EvtCode.EXTERNAL), evts.map { it.evtCode })
                assertEquals("1.2.3", evts[0].data)
                assertTrue(evts[1].data.contains("-12"), evts[1].data)
            }
        }
    }

    @Test
    fun `a bundle for another model or an unpinned door is refused and nothing is queued`() {
        OmniTestHost().use { host ->
            val parent = host.addController()
            val door = host.addDoor("SN1", parent, DevMod.DOOR_ZK_OMNI_AC20)
            val unpinned = host.addDoor("SN2", parent)
            host.start()
            HostConsole(host).use { console ->
                val bundle = firmwareBundle(host.dir, "update_SSD212_OmniAC30_20240115_Ver1.2.3.tgz",
                    manifest = "PlatformType SSD212\n~DeviceName OmniAC30\n")
                val su = console.run("firmware DOOR_ZK_OMNI_AC30 $bundle").toInt()
                // The bundle names OmniAC30, but the door is pinned to AC20.
                assertTrue(console.run("update ${door.unid} $su").contains("does not match door model"))
                // A door with the generic model is pinned to no model, so the update is refused.
                assertTrue(console.run("update ${unpinned.unid} $su").contains("not pinned"))
                host.connect("SN1")
                host.poll("SN1")
                host.poll("SN1")
                // Nothing is pending after the opening polls, so neither refused update was
                // queued.
                assertEquals("OK", host.get("/iclock/getrequest?SN=SN1").second)
            }
        }
    }

    @Test
    fun `firmware file names give chipset, model, date and version, other names are refused`() {
        // A parser made for AC30 still parses an AC20 name; the model is read out separately by
        // parseModel.
        val parser = ZkOmniSoftwareUpdateFileValidatorFactory().createSoftwareUpdateFilenameParser(DevMod.DOOR_ZK_OMNI_AC30)!!
        val su = SoftwareUpdate().also { parser.parse(name20, it) }
        // versionTime is midnight UTC of the name's date field, in epoch milliseconds.
        assertEquals(listOf("SSD212", "1.2.3", 1705276800000L), listOf(su.arch, su.versionNumber, su.versionTime.time))
        assertEquals("OmniAC20", ZkOmniSoftwareUpdateFilenameParser.parseModel(name20))
        // Refused in turn: a .tar.gz ending, a missing model part, month 13, and a two-part
        // version.
        for (bad in listOf("update_SSD212_OmniAC20_20240115_Ver1.2.3.tar.gz", "update_SSD212_20240115_Ver1.2.3.tgz",
                "update_SSD212_OmniAC20_20241315_Ver1.2.3.tgz", "update_SSD212_OmniAC20_20240115_Ver1.2.tgz")) {
            assertThrows<ParseException>(bad) { parser.parse(bad, SoftwareUpdate()) }
        }
    }

    @Test
    fun `bundles need the top-level entries and a manifest naming the chipset and the door's model`() {
        val dir = kotlin.io.path.createTempDirectory("omni-fw").toFile()
        val factory = ZkOmniSoftwareUpdateFileValidatorFactory()
        val ac20 = factory.createSoftwareUpdateFileValidator(DevMod.DOOR_ZK_OMNI_AC20, "SSD212")!!
        // A leading byte order mark, an extra token after the chipset and indentation before
        // ~DeviceName are all tolerated.
        ac20.validateFile(firmwareBundle(dir, "ok.tgz", manifest = "\uFEFFPlatformType SSD212 x\n  ~DeviceName OmniAC20\n"))
        // With a null chipset any PlatformType passes, and only the model is checked.
        factory.createSoftwareUpdateFileValidator(DevMod.DOOR_ZK_OMNI_AC20, null)!!
            .validateFile(firmwareBundle(dir, "any.tgz", manifest = "PlatformType other\n~DeviceName OmniAC20\n"))
        // Each key is a fragment the IOException message must contain; "missing" covers a required
        // script placed in a subdirectory instead of the top level.
        val refused = mapOf(
            "missing" to firmwareBundle(dir, "a.tgz", entries = listOf("auto.sh", "kill.sh", "sub/mgclean.sh", "language.tgz")),
            "missing data/updateoptions.cfg" to firmwareBundle(dir, "b.tgz", manifest = null),
            "missing data/updateoptions.cfg" to firmwareBundle(dir, "c.tgz", manifest = "PlatformType SSD212\n"),
            "PlatformType 'X1'" to firmwareBundle(dir, "d.tgz", manifest = "PlatformType X1\n~DeviceName OmniAC20\n"),
            "~DeviceName 'OmniAC30'" to firmwareBundle(dir, "e.tgz", manifest = "PlatformType SSD212\n~DeviceName OmniAC30\n"),
        )
        for ((why, file) in refused) {
            val e = assertThrows<IOException>(why) { ac20.validateFile(file) }
            assertTrue(e.message!!.contains(why), e.message)
        }
        // The generic model has no validator, so the factory returns null.
        assertEquals(null, factory.createSoftwareUpdateFileValidator(DevMod.DOOR_ZK_OMNI, "SSD212"))
    }
}
