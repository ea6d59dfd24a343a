/*
 * Groups one User, ExtUser and UserAuthorize; it carries no RecordField tags of its own.
 */
package z9.drivers.zkteco.omni.om.records

data class UserTuple(
    val user: User,
    val extUser: ExtUser,
    val userAuthorize: UserAuthorize
)
