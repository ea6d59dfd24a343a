package z9.drivers.zkteco.omni.om.records

data class BioData(
    val pin: Int? = null,
    val no: Int? = null,
    val index: Int? = null,
    val valid: Int? = null,
    val duress: Int? = null,
    val type: Int? = null,
    val majorVer: Int? = null,
    val minorVer: Int? = null,
    val format: Int? = null,
    val tmp: String? = null,
) {
    override fun toString(): String {
        return "BioData(" +
        "pin=$pin, " +
        "no=$no, " +
        "index=$index, " +
        "valid=$valid, " +
        "duress=$duress, " +
        "type=$type, " +
        "majorver=$majorVer, " +
        "minorver=$minorVer, " +
        "format=$format, " +
        "tmp=${ if (tmp == null) "null" else "<${tmp.length} chars>"}" +
        ")"
    }

    companion object {
        const val VALID_INVALID = 0
        const val VALID_NORMAL = 1
        const val VALID_DURESS = 3

        const val FORMAT_ARMATURA = 0
        const val FORMAT_ISO = 1
        const val FORMAT_ANSI = 2
    }
}
