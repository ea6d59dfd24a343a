/*
 * Holds one user record, tagging each property with a RecordField name and number from one to
 * four.
 */
package z9.drivers.zkteco.omni.om.records

/**
 * Every parameter has a default, so ExtUser() gives pin 0 and null names.
 */
data class ExtUser(
    @RecordField("Pin", 1) val pin: Int = 0,
    @RecordField("FunSwitch", 2) val funSwitch: String? = null,
    @RecordField("FirstName", 3) val firstName: String? = null,
    @RecordField("LastName", 4) val lastName: String? = null
)
