package z9.drivers.zkteco.omni.om.records

/**
 * Real-time Log (RTLog).
 *
 * All fields except event and index are nullable.
 */
data class RtLog(
    val time: String? = null,
    val pin: Int? = null,
    val cardNo: String? = null,
    val siteCode: String? = null,
    val linkId: Int? = null,
    val eventAddr: Int? = null,
    val event: Int = 0,
    val inoutStatus: Int? = null,
    val verifyType: String? = null,
    val maskFlag: Int? = null,
    val temperature: Double? = null,
    val convTemperature: Double? = null,
    val bitCount: Int? = null,
    val index: Int = 0,
)
