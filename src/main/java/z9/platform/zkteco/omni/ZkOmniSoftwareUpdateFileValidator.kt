package z9.platform.zkteco.omni

import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.nio.charset.StandardCharsets
import java.util.zip.GZIPInputStream

import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger

import z9.platform.SoftwareUpdateFileValidator

/**
 * Validates ZK Omni firmware update bundles (gzip-compressed tar files).
 *
 * Two levels of validation:
 * 1) Filesystem-shape sanity check: required top-level entries (auto.sh, kill.sh, mgclean.sh,
 *    language.tgz) are present at the archive root. The tar is streamed, not extracted to disk.
 * 2) Manifest check: data/updateoptions.cfg is read from the same tar pass and its `PlatformType`
 *    and `~DeviceName` lines are compared against the chipset from the filename and the model
 *    derived from the selected DevMod, respectively. Mismatches are rejected.
 */
class ZkOmniSoftwareUpdateFileValidator(
    private val expectedModel: String,
    private val expectedChipset: String?
) : SoftwareUpdateFileValidator {

  override fun validateFile(f : File) {
    val seenTopLevel = HashSet<String>()
    var manifestPlatformType: String? = null
    var manifestDeviceName: String? = null

    BufferedInputStream(FileInputStream(f)).use { fileStream ->
      GZIPInputStream(fileStream).use { gzipStream ->
        TarArchiveInputStream(gzipStream).use { tar ->
          var entry = tar.nextEntry
          while (entry != null) {
            val name = entry.name
            if (!name.contains('/') && !entry.isDirectory) {
              seenTopLevel.add(name)
            }
            if (name == MANIFEST_PATH && !entry.isDirectory) {
              val fields = readManifestFields(tar)
              manifestPlatformType = fields.first
              manifestDeviceName = fields.second
            }
            entry = tar.nextEntry
          }
        }
      }
    }

    val missing = REQUIRED_TOP_LEVEL_ENTRIES.filter { it !in seenTopLevel }
    if (missing.isNotEmpty()) {
      throw IOException(
          "Omni firmware bundle is missing expected top-level entries: $missing (file=${f.name})")
    }

    val platformType = manifestPlatformType
    val deviceName = manifestDeviceName
    if (platformType == null || deviceName == null) {
      throw IOException(
          "Omni firmware bundle is missing $MANIFEST_PATH or its PlatformType/~DeviceName lines (file=${f.name})")
    }
    if (expectedChipset != null && platformType != expectedChipset) {
      throw IOException(
          "Omni firmware bundle PlatformType '$platformType' does not match expected chipset '$expectedChipset' " +
              "from filename (file=${f.name})")
    }
    if (deviceName != expectedModel) {
      throw IOException(
          "Omni firmware bundle ~DeviceName '$deviceName' does not match expected model '$expectedModel' " +
              "for the selected DevMod (file=${f.name})")
    }

    logger.info("Validated Omni firmware bundle: file=${f.name} platformType=$platformType deviceName=$deviceName")
  }

  /**
   * Reads PlatformType and ~DeviceName values from updateoptions.cfg's content. Returns the
   * first space- or tab-delimited token after each matching key (null if key not present).
   *
   * The wrapping NonClosingInputStream keeps the underlying TarArchiveInputStream from being
   * closed through the reader, so further tar entries can still be read.
   */
  private fun readManifestFields(input : InputStream) : Pair<String?, String?> {
    var platformType : String? = null
    var deviceName : String? = null
    val reader = BufferedReader(InputStreamReader(NonClosingInputStream(input), StandardCharsets.UTF_8))
    var line = reader.readLine()
    while (line != null) {
      val firstToken = firstTokenIgnoringBom(line)
      when (firstToken) {
        "PlatformType" -> if (platformType == null) {
          platformType = secondToken(line)
        }
        "~DeviceName" -> if (deviceName == null) {
          deviceName = secondToken(line)
        }
      }
      line = reader.readLine()
    }
    return Pair(platformType, deviceName)
  }

  private fun firstTokenIgnoringBom(line : String) : String {
    val stripped = if (line.isNotEmpty() && line[0].code == BOM_CODEPOINT) line.substring(1) else line
    val trimmedLeading = stripped.trimStart()
    val space = trimmedLeading.indexOfFirst { it == ' ' || it == '\t' }
    return if (space < 0) trimmedLeading else trimmedLeading.substring(0, space)
  }

  private fun secondToken(line : String) : String? {
    val stripped = if (line.isNotEmpty() && line[0].code == BOM_CODEPOINT) line.substring(1) else line
    val trimmedLeading = stripped.trimStart()
    val firstSpace = trimmedLeading.indexOfFirst { it == ' ' || it == '\t' }
    if (firstSpace < 0) return null
    val afterFirst = trimmedLeading.substring(firstSpace).trimStart()
    if (afterFirst.isEmpty()) return null
    val secondSpace = afterFirst.indexOfFirst { it == ' ' || it == '\t' }
    return if (secondSpace < 0) afterFirst else afterFirst.substring(0, secondSpace)
  }

  /** Wraps an InputStream so that BufferedReader.close() doesn't propagate to the underlying stream. */
  private class NonClosingInputStream(private val delegate : InputStream) : InputStream() {
    override fun read() = delegate.read()
    override fun read(b : ByteArray, off : Int, len : Int) = delegate.read(b, off, len)
    override fun close() { /* no-op */ }
  }

  companion object {
    private val logger: Logger = LogManager.getLogger(ZkOmniSoftwareUpdateFileValidator::class.java)
    const val MANIFEST_PATH = "data/updateoptions.cfg"
    val REQUIRED_TOP_LEVEL_ENTRIES : List<String> = listOf("auto.sh", "kill.sh", "mgclean.sh", "language.tgz")
    private const val BOM_CODEPOINT = 0xFEFF
  }
}
