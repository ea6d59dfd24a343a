/*
 * Holds client configuration values; each field carries a PropertyKey name and a position from 1
 * to 10, and the nullable Int fields default to null so callers may omit them.
 */
package z9.drivers.zkteco.omni.om

data class ClientConfiguration(
    @PropertyKey("ServerVersion", 1) val serverVersion: String,
    @PropertyKey("ServerName", 2) val serverName: String,
    @PropertyKey("ErrorDelay", 3) val errorDelay: Int,
    @PropertyKey("RequestDelay", 4) val requestDelay: Int? = null,
    @PropertyKey("TransTimes", 5) val transTimes: String,
    @PropertyKey("TransInterval", 6) val transInterval: Int? = null,
    @PropertyKey("TransTables", 7) val transTables: String,
    @PropertyKey("Realtime", 8) val realtime: Int? = null,
    @PropertyKey("SessionID", 9) val sessionId: String,
    @PropertyKey("TimeoutSec", 10) val timeoutSec: Int? = null,
) {
    /**
     * Builds an empty instance: blank strings, zero error delay, null optionals.
     */
    constructor() : this("", "", 0, null, "", null, "", null, "", null)
}
