/*
 * Named integer codes for user privilege levels, held as compile-time constants.
 */
package z9.drivers.zkteco.omni.om.records

// privileges
object UserPrivilege {
    const val COMMON_USER = 0
    const val REGISTRAR = 2
    const val ADMINISTRATOR = 6
    const val USER_DEFINED = 10
    const val SUPER_ADMINISTRATOR = 14
}
