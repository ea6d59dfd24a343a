package z9.drivers.zkteco.omni.om.records

data class TemplateV10(
    val size: Int? = null,
    val uid: Int? = null,
    val pin: Int? = null,
    val fingerId: Int? = null,
    val valid: Int? = null,
    val template: String? = null,
    val reserved: String? = null,
    val endTag: String? = null
) {
    companion object {
        // Protocol constants
        const val DURESS_OFFSET = 16
    }

    val isDuress: Boolean
        get() = (fingerId ?: 0) >= DURESS_OFFSET || valid == TemplateV10ApiUpdate.VALID_DURESS

    val actualFingerId: Int?
        get() = fingerId?.let { if (it >= DURESS_OFFSET) it - DURESS_OFFSET else it }

    override fun toString() =
        "TemplateV10(size=$size, uid=$uid, pin=$pin, fingerid=$fingerId, valid=$valid, template=${
            template?.let { "<${it.length} chars>" } ?: "null"
        }, resverd=$reserved, endtag=$endTag)"
}
