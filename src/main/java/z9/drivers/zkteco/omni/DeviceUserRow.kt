package z9.drivers.zkteco.omni

/** Device user row. */
@Suppress("unused")
data class DeviceUserRow(val pin: String?)
