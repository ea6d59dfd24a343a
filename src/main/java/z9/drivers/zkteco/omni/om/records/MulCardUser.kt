package z9.drivers.zkteco.omni.om.records

data class MulCardUser(
    val pin: Int,
    val cardNo: String,
    val lossCardFlag: Int,
    val cardType: Int,
    val cardBit: Int?,
    val siteCode: Int?,
    val imie: String?,
) {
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
