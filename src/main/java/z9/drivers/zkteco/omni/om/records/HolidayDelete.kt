/*
 * Delete request naming one holiday; the no-argument constructor leaves it null.
 */
package z9.drivers.zkteco.omni.om.records

data class HolidayDelete(
    @RecordField("Holiday", 1) val holiday: Int?,
) {
    constructor() : this(null)
}
