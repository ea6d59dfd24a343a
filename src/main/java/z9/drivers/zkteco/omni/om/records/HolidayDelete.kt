package z9.drivers.zkteco.omni.om.records

data class HolidayDelete(
    val holiday: Int?,
) {
    constructor() : this(null)
}
