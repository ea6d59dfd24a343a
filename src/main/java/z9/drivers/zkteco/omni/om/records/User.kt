package z9.drivers.zkteco.omni.om.records

data class User(
    val cardNo: String? = null,
    val pin: Int? = null,
    val password: String? = null,
    val group: Int = 1,
    val startTime: String? = null,
    val endTime: String? = null,
    val name: String? = null,
    val privilege: Int? = null,
    val disable: Int? = null
)
