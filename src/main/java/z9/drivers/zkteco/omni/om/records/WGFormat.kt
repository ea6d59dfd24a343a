/*
 * Describes a card format by id, pattern and optional name, and provides one built-in 26-bit
 * entry.
 */
package z9.drivers.zkteco.omni.om.records

/**
 * RecordField indices differ from declaration order: cardFormat is index 3, formatName index 2.
 */
data class WGFormat(
    @RecordField("ID", 1) val formatId: Int,
    @RecordField("CardFormat", 3) val cardFormat: String,
    @RecordField("FormatName", 2) val formatName: String? = null
) {
    constructor() : this(0, "", null)

    companion object {
        // Before the colon the pattern has 1+8+16+1 = 26 characters, and after it 12+12 = 24.
        val STANDARD_26_BIT = WGFormat(
            formatId = 1,
            cardFormat = "p" + "s".repeat(8) + "c".repeat(16) + "p:" + "e".repeat(12) + "o".repeat(12),
            formatName = "Standard 26-bit"
        )
    }
}
