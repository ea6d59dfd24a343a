package z9.drivers.zkteco.omni.om.records

data class BioDataApiUpdate(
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
        return "BioDataApiUpdate(" +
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
}
