/*
 * Holds only a nullable time-zone id, under the same key and order as TimeZone's first field.
 */
package z9.drivers.zkteco.omni.om.records

data class TimeZoneDelete(
    @RecordField("TimezoneId", 1) val timezoneId: Int?,
)
