/*
 * Holds one bio-photo record whose six nullable fields default to null and carry RecordField names
 * with positions 1 to 6.
 */
package z9.drivers.zkteco.omni.om.records

data class BioPhotoApiUpdate(
    @RecordField("PIN", 1) val pin: Int? = null,
    @RecordField("Type", 2) val type: Int? = null,
    @RecordField("No", 3) val no: Int? = null,
    @RecordField("Index", 4) val index: Int? = null,
    @RecordField("Size", 5) val size: Int? = null,
    @RecordField("Content", 6) val content: String? = null,
) {
    // Content is shown only by its length
    override fun toString(): String {
        // A null content prints as null; otherwise a 4-character string, for example, prints as <4
        // chars>, so the text itself never appears in the output.
        val displayContent = if (content == null) "null" else "<${content.length} chars>"
        return "BioPhotoApiUpdate(pin=${pin}, type=$type, no=$no, index=$index, size=$size, content=$displayContent)"
    }
}
