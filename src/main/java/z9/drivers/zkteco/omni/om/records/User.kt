/*
 * Holds a user entry as nine RecordField-tagged properties indexed 1 to 9; group alone is
 * non-nullable and defaults to 1, while the rest default to null.
 */
package z9.drivers.zkteco.omni.om.records

data class User(
    @RecordField("CardNo", 1) val cardNo: String? = null,
    @RecordField("Pin", 2) val pin: Int? = null,
    @RecordField("Password", 3) val password: String? = null,
    @RecordField("Group", 4) val group: Int = 1,
    @RecordField("StartTime", 5) val startTime: String? = null,
    @RecordField("EndTime", 6) val endTime: String? = null,
    @RecordField("Name", 7) val name: String? = null,
    @RecordField("Privilege", 8) val privilege: Int? = null,
    @RecordField("Disable", 9) val disable: Int? = null
)
