/*
 * Card record for a pin with card number, loss flag and card type, plus optional card bit, site
 * code and IMIE, and named values for the flag and type.
 */
package z9.drivers.zkteco.omni.om.records

data class MulCardUser(
    @RecordField("Pin", 1) val pin: Int,
    @RecordField("CardNo", 2) val cardNo: String,
    @RecordField("LossCardFlag", 3) val lossCardFlag: Int,
    @RecordField("CardType", 4) val cardType: Int,
    @RecordField("CardBit", 5) val cardBit: Int?,
    @RecordField("SiteCode", 6) val siteCode: Int?,
    @RecordField("IMIE", 7) val imie: String?,
) {
    /**
     * The empty default has pin 0, a blank card number, LOSS_CARD_FLAG_NORMAL and CARD_TYPE_MAIN.
     */
    constructor() : this(0, "", 0, 0, null, null, null)

    companion object {
        // LossCardFlag values
        const val LOSS_CARD_FLAG_NORMAL = 0
        const val LOSS_CARD_FLAG_LOST = 1

        // CardType values
        const val CARD_TYPE_MAIN = 0
        const val CARD_TYPE_SUB = 1
    }
}
