package z9.drivers.zkteco.omni.om.records

data class ExtUserDelete(
    val pin: Int? = null
)
