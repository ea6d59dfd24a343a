package z9.drivers.zkteco.omni.om.records

data class UserDelete(
    val pin: String? = null
)
