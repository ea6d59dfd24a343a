/*
 * Shared protocol constants for the client configuration: an ok reply, a push protocol version
 * string, and defaults for timing, the transfer table list, real time and a timeout.
 */
package z9.drivers.zkteco.omni

object ClientConfigurationValues {
    const val OK = "ok"
    const val PUSH_PROTOCOL_VERSION = "3.1.2"
    const val DEFAULT_TRANS_TIMES = "00:00;03:00;06:00;09:00;12:00;15:00;18:00;21:00"
    const val DEFAULT_ERROR_DELAY = 30
    const val DEFAULT_REQUEST_DELAY = 30
    const val DEFAULT_TRANS_INTERVAL = 2
    const val DEFAULT_TRANS_TABLES = "User Transaction"
    const val DEFAULT_REAL_TIME = 1
    const val DEFAULT_TIMEOUT_SEC = 10
}
