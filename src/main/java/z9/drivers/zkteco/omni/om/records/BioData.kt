/*
 * Holds one biometric template record with fields mapped through RecordField to lowercase names at
 * positions 1 to 10. Every field is nullable and defaults to null, so a partly filled record is
 * allowed.
 */
package z9.drivers.zkteco.omni.om.records

data class BioData(
    @RecordField("pin", 1) val pin: Int? = null,
    @RecordField("no", 2) val no: Int? = null,
    @RecordField("index", 3) val index: Int? = null,
    @RecordField("valid", 4) val valid: Int? = null,
    @RecordField("duress", 5) val duress: Int? = null,
    @RecordField("type", 6) val type: Int? = null,
    @RecordField("majorver", 7) val majorVer: Int? = null,
    @RecordField("minorver", 8) val minorVer: Int? = null,
    @RecordField("format", 9) val format: Int? = null,
    @RecordField("tmp", 10) val tmp: String? = null,
) {
    /**
     * Equivalent to the primary constructor with null passed for all ten fields.
     */
    constructor() : this(null, null, null, null, null, null, null, null, null, null)

    /**
     * The tmp template is printed only as its length, so the template text stays out of any output
     * built from toString.
     */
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

    /**
     * Named values for the valid and format fields; valid has no constant for 2.
     */
    companion object {
        const val VALID_INVALID = 0
        const val VALID_NORMAL = 1
        const val VALID_DURESS = 3

        const val FORMAT_ARMATURA = 0
        const val FORMAT_ISO = 1
        const val FORMAT_ANSI = 2
    }
}
