/*
 * Carries the same ten biometric fields as BioData, but RecordField maps them to capitalised
 * names. It has no explicit no-argument constructor.
 */
package z9.drivers.zkteco.omni.om.records

data class BioDataApiUpdate(
@RecordField("Pin", 1) val pin: Int? = null,
@RecordField("No", 2) val no: Int? = null,
@RecordField("Index", 3) val index: Int? = null,
@RecordField("Valid", 4) val valid: Int? = null,
@RecordField("Duress", 5) val duress: Int? = null,
@RecordField("Type", 6) val type: Int? = null,
@RecordField("MajorVer", 7) val majorVer: Int? = null,
@RecordField("MinorVer", 8) val minorVer: Int? = null,
@RecordField("Format", 9) val format: Int? = null,
@RecordField("Tmp", 10) val tmp: String? = null,
) {
    /**
     * The labels reuse lowercase majorver and minorver rather than the record names, and tmp is
     * reduced to its length.
     */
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
