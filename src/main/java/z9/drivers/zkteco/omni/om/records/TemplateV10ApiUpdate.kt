/*
 * Holds the capitalised-field form of a template update, with named valid codes and the same
 * offset of 16.
 */
package z9.drivers.zkteco.omni.om.records

data class TemplateV10ApiUpdate(
    @RecordField("Pin", 1) val pin: Int? = null,
    @RecordField("FingerID", 2) val fingerId: Int? = null,
    @RecordField("Valid", 3) val valid: Int? = null,
    @RecordField("Template", 4) val template: String? = null
) {
    companion object {
        const val VALID_INVALID = 0
        const val VALID_NORMAL = 1
        /**
         * TemplateV10.isDuress also treats this code as duress.
         */
        const val VALID_DURESS = 3

        const val DURESS_OFFSET = 16
    }

    /**
     * Hides the template text and shows only its length.
     */
    override fun toString(): String =
        "TemplateV10ApiUpdate(pin=$pin, fingerId=$fingerId, valid=$valid, template=${
            template?.let { "<${it.length} chars>" } ?: "null"
        })"
}
