package z9.drivers.zkteco.omni.om.records

data class BioPhotoApiUpdate(
    val pin: Int? = null,
    val type: Int? = null,
    val no: Int? = null,
    val index: Int? = null,
    val size: Int? = null,
    val content: String? = null,
) {
    // Content is shown only by its length
    override fun toString(): String {
        val displayContent = if (content == null) "null" else "<${content.length} chars>"
        return "BioPhotoApiUpdate(pin=${pin}, type=$type, no=$no, index=$index, size=$size, content=$displayContent)"
    }
}
