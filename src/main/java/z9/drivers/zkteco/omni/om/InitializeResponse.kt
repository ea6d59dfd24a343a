package z9.drivers.zkteco.omni.om

data class InitializeResponse(
    val registry: String,
    val registryCode: String,
    val serverVersion: String,
    val serverName: String,
    val pushProtVer: String,
    val errorDelay: Int,
    val requestDelay: Int? = null,
    val transTimes: String,
    val transInterval: Int? = null,
    val transTables: String,
    val realtime: Int? = null,
    val sessionId: String,
    val timeoutSec: Int? = null,
) {
    // No-arg constructor so reflective deserialization can create an empty instance
    constructor() : this("", "", "", "", "", 0, null, "", null, "", null, "", null)
}
