package z9.drivers.zkteco.omni.om.records

data class ExtUser(
    val pin: Int = 0,
    val funSwitch: String? = null,
    val firstName: String? = null,
    val lastName: String? = null
)
