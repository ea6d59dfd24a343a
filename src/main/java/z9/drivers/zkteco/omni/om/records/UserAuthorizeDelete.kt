package z9.drivers.zkteco.omni.om.records

data class UserAuthorizeDelete(
    val pin: Int? = null
)
