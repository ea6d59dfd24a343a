package z9.drivers.zkteco.omni.om

data class ClientConfiguration(
    val serverVersion: String,
    val serverName: String,
    val errorDelay: Int,
    val requestDelay: Int? = null,
    val transTimes: String,
    val transInterval: Int? = null,
    val transTables: String,
    val realtime: Int? = null,
    val sessionId: String,
    val timeoutSec: Int? = null,
) {
    constructor() : this("", "", 0, null, "", null, "", null, "", null)
}
