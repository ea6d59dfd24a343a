/*
 * Pairs a pin with a timezone id and a door id; all three default to 0.
 */
package z9.drivers.zkteco.omni.om.records

data class UserAuthorize(
    @RecordField("Pin", 1) val pin: Int = 0,
    @RecordField("AuthorizeTimezoneId", 2) val authorizeTimezoneId: Int = 0,
    @RecordField("AuthorizeDoorId", 3) val authorizeDoorId: Int = 0
)
