package z9.drivers.zkteco.omni.om.records

data class FirstCard(
    val doorId: Int,
    val timezoneId: Int,
    val pin: Int,
    val devId: Int? = null,
) {
    constructor() : this(1, 1, 0, null)
}
