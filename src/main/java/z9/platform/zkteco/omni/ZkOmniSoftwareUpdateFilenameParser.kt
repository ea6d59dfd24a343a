package z9.platform.zkteco.omni

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.regex.Pattern

import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger

import z9.om.dev.DevMod
import z9.om.softwareupdate.SoftwareUpdate
import z9.platform.SoftwareUpdateFilenameParser

class ZkOmniSoftwareUpdateFilenameParser : SoftwareUpdateFilenameParser {

    @Throws(ParseException::class)
    override fun parse(filename: String, result: SoftwareUpdate) {
        if (!filename.endsWith(EXPECTED_EXTENSION)) {
            throw ParseException("filename does not end with $EXPECTED_EXTENSION: $filename", -1)
        }
        val m = FILENAME_PATTERN.matcher(filename)
        if (!m.matches()) {
            throw ParseException("could not parse Omni firmware filename: $filename", -1)
        }

        val chipset = m.group(1)
        val model = m.group(2)
        val datePart = m.group(3)
        val version = m.group(4)

        val date = try {
            buildDateFormat().parse(datePart)!!
        } catch (e: ParseException) {
            throw ParseException(
                "could not parse build date '$datePart' in filename: $filename", -1)
        }

        result.versionNumber = version
        result.versionTime = date
        result.arch = chipset

        if (logger.isTraceEnabled) {
            logger.trace(
                "parsed: chipset=$chipset model=$model version=$version date=$date")
        }
    }

    companion object {
        private val logger: Logger =
            LogManager.getLogger(ZkOmniSoftwareUpdateFilenameParser::class.java)

        /**
         *  update_<chipset>_<model>_<yyyyMMdd>_Ver<x.y.z>.tgz
         */
        val FILENAME_PATTERN: Pattern = Pattern.compile(
            "update_([A-Za-z][A-Za-z0-9]*)_([A-Za-z][A-Za-z0-9]*)_(\\d{8})_Ver(\\d+\\.\\d+\\.\\d+)\\.tgz")

        const val EXPECTED_EXTENSION = ".tgz"

        /** Model identifiers as they appear between the second and third `_` in the filename. */
        const val MODEL_OMNI_AC20 = "OmniAC20"
        const val MODEL_OMNI_AC30 = "OmniAC30"

        /**
         * Returns the expected OmniAC device marketing name for the given [DevMod], or `null`
         * when this parser does not apply (non-Omni hardware).
         */
        fun expectedDeviceNameForDevMod(devMod: DevMod?): String? = when (devMod) {
            DevMod.DOOR_ZK_OMNI_AC20 -> MODEL_OMNI_AC20
            DevMod.DOOR_ZK_OMNI_AC30 -> MODEL_OMNI_AC30
            else -> null
        }

        /**
         * Checks whether [deviceName] matches the expected model for [devMod]. Returns `true`
         * when the [devMod] is not handled by this parser (non-Omni hardware) so the check is skipped.
         */
        fun deviceNameMatchesDevMod(deviceName: String, devMod: DevMod?): Boolean {
            val expected = expectedDeviceNameForDevMod(devMod) ?: return true
            return normalizeModelText(deviceName).contains(normalizeModelText(expected))
        }

        /** Keeps only letters and digits, upper-cased, so names compare regardless of separators. */
        private fun normalizeModelText(s: String): String =
            s.filter { it.isLetterOrDigit() }.uppercase(Locale.ROOT)

        /**
         * Extracts the model from an Omni firmware filename without
         * requiring a device context. Returns `null` if the filename does not match the Omni pattern.
         */
        fun parseModel(filename: String): String? {
            val m = FILENAME_PATTERN.matcher(filename)
            return if (m.matches()) m.group(2) else null
        }

        /**
         * Extracts the chipset from an Omni firmware filename without
         * requiring a device context. Returns `null` if the filename does not match the Omni pattern.
         */
        fun parseChipset(filename: String): String? {
            val m = FILENAME_PATTERN.matcher(filename)
            return if (m.matches()) m.group(1) else null
        }

        private fun buildDateFormat(): SimpleDateFormat =
            SimpleDateFormat("yyyyMMdd", Locale.US).apply {
                timeZone = TimeZone.getTimeZone("UTC")
                isLenient = false
            }
    }
}
