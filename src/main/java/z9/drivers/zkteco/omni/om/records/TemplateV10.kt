/*
 * Holds a template record and works out its duress state and base finger ID. A finger ID of 16 or
 * more, or a valid code equal to TemplateV10ApiUpdate.VALID_DURESS, marks duress.
 */
package z9.drivers.zkteco.omni.om.records

data class TemplateV10(
    @RecordField("size", 1) val size: Int? = null,
    @RecordField("uid", 2) val uid: Int? = null,
    @RecordField("pin", 3) val pin: Int? = null,
    @RecordField("fingerid", 4) val fingerId: Int? = null,
    @RecordField("valid", 5) val valid: Int? = null,
    @RecordField("template", 6) val template: String? = null,
    @RecordField("resverd", 7) val reserved: String? = null,
    @RecordField("endtag", 8) val endTag: String? = null
) {
    constructor() : this(null, null, null, null, null, null, null, null)

    companion object {
        // Protocol constants
        const val DURESS_OFFSET = 16
    }

    /**
     * A null fingerId counts as 0, so then only valid can flag duress; fingerId 18 gives true.
     */
    val isDuress: Boolean
        get() = (fingerId ?: 0) >= DURESS_OFFSET || valid == TemplateV10ApiUpdate.VALID_DURESS

    /**
     * Takes off the offset: 18 becomes 2, 5 stays 5, null stays null.
     */
    val actualFingerId: Int?
        get() = fingerId?.let { if (it >= DURESS_OFFSET) it - DURESS_OFFSET else it }

    /**
     * Shows only the template's length, such as <512 chars>.
     */
    override fun toString() =
        "TemplateV10(size=$size, uid=$uid, pin=$pin, fingerid=$fingerId, valid=$valid, template=${
            template?.let { "<${it.length} chars>" } ?: "null"
        }, resverd=$reserved, endtag=$endTag)"
}
