package z9.drivers.zkteco.omni

import kotlin.reflect.KClass
import z9.drivers.zkteco.omni.om.records.ExtUser
import z9.drivers.zkteco.omni.om.records.User
import z9.drivers.zkteco.omni.om.records.UserAuthorize

object DataTableNames {
    // Main user-related tables

    /** Basic user information: user */
    const val USER = "user"

    /** Extended user info: extuser */
    const val EXT_USER = "extuser"

    /** Time zone and group assignments: userauthorize */
    const val USER_AUTHORIZE = "userauthorize"

    const val DEVICE_AUTHORIZE = "DeviceAuthorize"

    // Credential tables

    const val IDENTITY_CARD = "identitycard"

    /** Fingerprint/biometric templates (newer format): templatev10 */
    const val TEMPLATE_V10 = "templatev10"

    /** Facial recognition data: biophoto */
    const val BIO_PHOTO = "biophoto"

    const val ATT_PHOTO = "ATTPHOTO"

    /** User profile pictures: userpic */
    const val USER_PIC = "userpic"

    // Optional/advanced tables

    /** Biometric algorithm data: biodata */
    const val BIO_DATA = "biodata"

    /** Error/alarm logs: errorlog */
    const val ERROR_LOG = "errorlog"

    /** Holiday groups: holiday */
    const val HOLIDAY = "holiday"
    /** Multiple cards per user: multimcard */
    const val MULTI_M_CARD = "multimcard"

    const val MUL_CARD_USER = "mulcarduser"

    /** First card unlock: firstcard */
    const val FIRST_CARD = "firstcard"

    /** Wiegand format definitions: wgformat */
    const val WG_FORMAT = "wgformat"

    /** Time zone definitions: timezone */
    const val TIMEZONE = "timezone"
    /**
     * Convert a table name (String) to its corresponding Kotlin record class.
     */
    fun toRecordClass(dataTableName: String): KClass<*> {
        return when (dataTableName) {
            USER -> User::class
            EXT_USER -> ExtUser::class
            USER_AUTHORIZE -> UserAuthorize::class
            else -> throw IllegalStateException("Unknown/unsupported data table: $dataTableName")
        }
    }
}
