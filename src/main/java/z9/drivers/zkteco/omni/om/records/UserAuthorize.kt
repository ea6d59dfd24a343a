package z9.drivers.zkteco.omni.om.records

data class UserAuthorize(
    val pin: Int = 0,
    val authorizeTimezoneId: Int = 0,
    val authorizeDoorId: Int = 0
)
