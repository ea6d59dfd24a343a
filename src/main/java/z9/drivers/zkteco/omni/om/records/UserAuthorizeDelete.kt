/*
 * Holds one nullable Int pin at RecordField index 1.
 */
package z9.drivers.zkteco.omni.om.records

data class UserAuthorizeDelete(
    @RecordField("Pin", 1) val pin: Int? = null
)
