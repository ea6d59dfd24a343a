package z9.drivers.zkteco.omni.om.records

data class WGFormat(
    val formatId: Int,
    val cardFormat: String,
    val formatName: String? = null
) {
    constructor() : this(0, "", null)

    companion object {
        val STANDARD_26_BIT = WGFormat(
            formatId = 1,
            cardFormat = "p" + "s".repeat(8) + "c".repeat(16) + "p:" + "e".repeat(12) + "o".repeat(12),
            formatName = "Standard 26-bit"
        )
    }
}
