package z9.drivers.zkteco.omni

import org.apache.logging.log4j.Logger
import z9.om.cred.dataformat.DataFormatField
import z9.om.cred.dataformat.binary.BinaryElement
import z9.om.cred.dataformat.binary.BinaryFormat
import z9.om.cred.dataformat.binary.FieldBinaryElement
import z9.om.cred.dataformat.binary.ParityBinaryElement
import z9.util.UnobfuscatedLoggerFactory

/**
 * Translator class for converting z9 BinaryFormat objects to ZK CardFormat strings.
 *
 * ## CardFormat Strings
 *
 * The CardFormat string uses characters to indicate the purpose of each bit in the card:
 *
 * - **`p`**: Parity bit
 * - **`i`**: Issue code bit
 * - **`m`**: OEM (manufacturer) code bit
 * - **`s`**: Site/facility code bit
 * - **`c`**: Credential number bit
 * - **`o`**: Odd parity zone marker
 * - **`e`**: Even parity zone marker
 *
 * ## Rules for Translation
 *
 * 1. Each bit position is marked with the appropriate character based on the field type
 * 2. Parity bits are marked with 'p'
 * 3. Unspecified bits are '0'
 * 4. Parity zones are described in a separate string part using 'o' (odd) and 'e' (even),
 *    skipping the parity bit positions
 *
 * ## Example
 *
 * The standard 26-bit format translates to
 * `pssssssssccccccccccccccccp:eeeeeeeeeeeeoooooooooooo`.
 */
object WiegandFormatTranslator {

    private val logger: Logger = UnobfuscatedLoggerFactory.getLogger(
        WiegandFormatTranslator::class.java,
        "z9.drivers.zkteco.omni",
        "WiegandFormatTranslator"
    )

    /**
     * Result of translating a BinaryFormat to CardFormat.
     *
     * @property cardFormat The ZK CardFormat string
     * @property bitLength Total bit length of the format
     * @property warnings Any warnings encountered during translation
     */
    data class TranslationResult(
        val cardFormat: String,
        val bitLength: Int,
        val warnings: List<String> = emptyList()
    )

    /**
     * Translates a z9 BinaryFormat to a ZK CardFormat string.
     *
     * @param format The BinaryFormat to translate
     * @return TranslationResult containing the CardFormat and any warnings
     * @throws IllegalArgumentException if the format has invalid parameters
     */
    fun translate(format: BinaryFormat): TranslationResult {
        val warnings = mutableListOf<String>()
        val bitLength = format.maxBits

        if (bitLength <= 0) {
            throw IllegalArgumentException("BinaryFormat maxBits must be > 0")
        }

        // Initialize arrays for bit characters and parity zones
        val formatMap = CharArray(bitLength) { '0' }  // Format character positions
        val parityZones = CharArray(bitLength) { '0' }  // Parity zone markers (o/e)

        // First pass: collect all field elements and parity elements
        val parityElements = mutableListOf<ParityBinaryElement>()
        
        format.elements.forEach { element ->
            when (element) {
                is FieldBinaryElement -> {
                    // Map fields to their corresponding format characters
                    val c = when (element.field) {
                        DataFormatField.CRED_NUM -> 'c'
                        DataFormatField.FACILITY_CODE -> 's'
                        DataFormatField.ISSUE_CODE -> 'i'
                        DataFormatField.OEM_CODE -> 'm'
                        else -> {
                            warnings.add("Unsupported field type ${element.field} at bit ${element.start}")
                            '0'
                        }
                    }
                    fillBits(formatMap, element.start, element.len, c)
                }
                is ParityBinaryElement -> {
                    parityElements.add(element)
                    // Mark the parity bit position with 'p'
                    fillBits(formatMap, element.start, element.len, 'p')
                }
                else -> {
                    warnings.add("Ignoring element type ${element::class.java.simpleName} at bit ${element.start}")
                }
            }
        }

        // Second pass: mark parity zones
        parityElements.forEach { parity ->
            val zoneChar = if (parity.isOdd) 'o' else 'e'
            fillBits(parityZones, parity.srcStart, parity.srcLen, zoneChar)
        }

        // Build the final CardFormat string
        // Format: "map:zones" where zones doesn't include the parity bit positions
        val formatMapStr = String(formatMap)
        val parityZonesStr = buildParityZonesString(formatMap, parityZones)

        val cardFormat = "$formatMapStr:$parityZonesStr"

        logger.debug("Translated BinaryFormat '${format.name}' ($bitLength bits) to CardFormat: $cardFormat")
        if (warnings.isNotEmpty()) {
            warnings.forEach { logger.warn("Translation warning: $it") }
        }

        return TranslationResult(cardFormat, bitLength, warnings)
    }

    /**
     * Builds the parity zones portion of the CardFormat string.
     * Skips parity bit positions and keeps only the zone markers at the other bit positions.
     */
    private fun buildParityZonesString(formatMap: CharArray, parityZones: CharArray): String {
        val sb = StringBuilder()
        for (i in formatMap.indices) {
            // Skip parity bits
            if (formatMap[i] == 'p') continue
            // Get the zone marker
            sb.append(parityZones[i])
        }
        return sb.toString()
    }

    /**
     * Helper to fill a bit range with a character, respecting bounds.
     */
    private fun fillBits(array: CharArray, start: Int, len: Int, c: Char) {
        val end = minOf(start + len, array.size)
        for (i in start until end) {
            if (array[i] != '0' && array[i] != c) {
                logger.warn("Bit $i is already assigned to '${array[i]}', overwriting with '$c'")
            }
            array[i] = c
        }
    }

    /**
     * Creates a standard 26-bit Wiegand format.
     * - 1 even parity bit at start (bit 0)
     * - 8-bit facility code (bits 1-8)
     * - 16-bit credential number (bits 9-24)
     * - 1 odd parity bit at end (bit 25)
     */
    fun createStandard26BitFormat(): BinaryFormat {
        return BinaryFormat(
            name = "Standard 26-bit",
            minBits = 26,
            maxBits = 26,
            elements = arrayOf(
                ParityBinaryElement(start = 0, isOdd = false, srcStart = 1, srcLen = 12),
                FieldBinaryElement(start = 1, len = 8, field = DataFormatField.FACILITY_CODE),
                FieldBinaryElement(start = 9, len = 16, field = DataFormatField.CRED_NUM),
                ParityBinaryElement(start = 25, isOdd = true, srcStart = 13, srcLen = 12),
            )
        )
    }

    /**
     * Creates a standard 34-bit Wiegand format.
     * - 1 even parity bit at start (bit 0)
     * - 16-bit facility code (bits 1-16)
     * - 16-bit credential number (bits 17-32)
     * - 1 odd parity bit at end (bit 33)
     */
    fun createStandard34BitFormat(): BinaryFormat {
        return BinaryFormat(
            name = "Standard 34-bit",
            minBits = 34,
            maxBits = 34,
            elements = arrayOf(
                ParityBinaryElement(start = 0, isOdd = false, srcStart = 1, srcLen = 16),
                FieldBinaryElement(start = 1, len = 16, field = DataFormatField.FACILITY_CODE),
                FieldBinaryElement(start = 17, len = 16, field = DataFormatField.CRED_NUM),
                ParityBinaryElement(start = 33, isOdd = true, srcStart = 17, srcLen = 16),
            )
        )
    }

    /**
     * Creates a standard 37-bit Wiegand format.
     * - 1 even parity bit at start (bit 0)
     * - 16-bit facility code (bits 1-16)
     * - 19-bit credential number (bits 17-35)
     * - 1 odd parity bit at end (bit 36)
     */
    fun createStandard37BitFormat(): BinaryFormat {
        return BinaryFormat(
            name = "Standard 37-bit",
            minBits = 37,
            maxBits = 37,
            elements = arrayOf(
                ParityBinaryElement(start = 0, isOdd = false, srcStart = 1, srcLen = 18),
                FieldBinaryElement(start = 1, len = 16, field = DataFormatField.FACILITY_CODE),
                FieldBinaryElement(start = 17, len = 19, field = DataFormatField.CRED_NUM),
                ParityBinaryElement(start = 36, isOdd = true, srcStart = 19, srcLen = 17),
            )
        )
    }
}
