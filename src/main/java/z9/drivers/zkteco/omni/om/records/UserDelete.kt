/*
 * Holds one pin at RecordField index 1, typed as a nullable String.
 */
package z9.drivers.zkteco.omni.om.records

data class UserDelete(
    @RecordField("Pin", 1) val pin: String? = null
)
