/*
 * Holds one real-time log record whose properties carry RecordField names and positions. Index is
 * declared last but has position 10, so declaration order and field positions differ.
 */
package z9.drivers.zkteco.omni.om.records

/**
 * Real-time Log (RTLog).
 *
 * All fields except event and index are nullable.
 */
data class RtLog(
    @RecordField("time", 1) val time: String? = null,
    @RecordField("pin", 2) val pin: Int? = null,
    @RecordField("cardno", 3) val cardNo: String? = null,
    @RecordField("sitecode", 4) val siteCode: String? = null,
    @RecordField("linkid", 5) val linkId: Int? = null,
    @RecordField("eventaddr", 6) val eventAddr: Int? = null,
    @RecordField("event", 7) val event: Int = 0,
    @RecordField("inoutstatus", 8) val inoutStatus: Int? = null,
    @RecordField("verifytype", 9) val verifyType: String? = null,
    @RecordField("maskflag", 11) val maskFlag: Int? = null,
    @RecordField("temperature", 12) val temperature: Double? = null,
    @RecordField("convtemperature", 13) val convTemperature: Double? = null,
    @RecordField("bitCount", 14) val bitCount: Int? = null,
    @RecordField("index", 10) val index: Int = 0,
) {
    /**
     * Takes no arguments and gives the same values as the defaults: null everywhere except event
     * and index, which are 0.
     */
    constructor() : this(null, null, null, null, null, null, 0, null, null, null, null, null, null, 0)
}
