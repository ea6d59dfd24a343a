/*
 * Pairs a MulCardUser record with an optional UserTuple that may be null.
 */
package z9.drivers.zkteco.omni.om.records

data class MulCardCredApiUpdate(
    val userTuple: UserTuple?,
    val mulCardUser: MulCardUser,
)
