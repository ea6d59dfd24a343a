/*
 * Holds the values parsed from a key=value initialization reply. Each PropertyKey gives the exact
 * text key and a write order for PropertiesDeserializer, which starts from the no-arg instance and
 * overwrites only the keys that are present.
 */
package z9.drivers.zkteco.omni.om

/**
 * Keys are matched case-sensitively, so "registry" matches only the lowercase key, while the other
 * keys start with a capital.
 */
data class InitializeResponse(
    @PropertyKey("registry", 1) val registry: String,
    @PropertyKey("RegistryCode", 2) val registryCode: String,
    @PropertyKey("ServerVersion", 3) val serverVersion: String,
    @PropertyKey("ServerName", 4) val serverName: String,
    @PropertyKey("PushProtVer", 5) val pushProtVer: String,
    @PropertyKey("ErrorDelay", 6) val errorDelay: Int,
    @PropertyKey("RequestDelay", 7) val requestDelay: Int? = null,
    @PropertyKey("TransTimes", 8) val transTimes: String,
    @PropertyKey("TransInterval", 9) val transInterval: Int? = null,
    @PropertyKey("TransTables", 10) val transTables: String,
    @PropertyKey("Realtime", 11) val realtime: Int? = null,
    @PropertyKey("SessionID", 12) val sessionId: String,
    @PropertyKey("TimeoutSec", 13) val timeoutSec: Int? = null,
) {
    // No-arg constructor so reflective deserialization can create an empty instance
    constructor() : this("", "", "", "", "", 0, null, "", null, "", null, "", null)
}
