/*
 * Holds one time-zone record as 33 integer properties, each tagged with a field key and an order
 * from 1 to 33. The week days and three holiday groups each get three time slots, and start and
 * end times come last. The companion packs one period into a single Int.
 */
package z9.drivers.zkteco.omni.om.records

/**
 * Order numbers follow declaration order, so sorting by order gives constructor order.
 */
data class TimeZone(
    @RecordField("TimezoneId", 1) val timezoneId: Int,
    @RecordField("SunTime1", 2) val sunTime1: Int, @RecordField("SunTime2", 3) val sunTime2: Int, @RecordField("SunTime3", 4) val sunTime3: Int,
    @RecordField("MonTime1", 5) val monTime1: Int, @RecordField("MonTime2", 6) val monTime2: Int, @RecordField("MonTime3", 7) val monTime3: Int,
    @RecordField("TueTime1", 8) val tueTime1: Int, @RecordField("TueTime2", 9) val tueTime2: Int, @RecordField("TueTime3", 10) val tueTime3: Int,
    @RecordField("WedTime1", 11) val wedTime1: Int, @RecordField("WedTime2", 12) val wedTime2: Int, @RecordField("WedTime3", 13) val wedTime3: Int,
    @RecordField("ThuTime1", 14) val thuTime1: Int, @RecordField("ThuTime2", 15) val thuTime2: Int, @RecordField("ThuTime3", 16) val thuTime3: Int,
    @RecordField("FriTime1", 17) val friTime1: Int, @RecordField("FriTime2", 18) val friTime2: Int, @RecordField("FriTime3", 19) val friTime3: Int,
    @RecordField("SatTime1", 20) val satTime1: Int, @RecordField("SatTime2", 21) val satTime2: Int, @RecordField("SatTime3", 22) val satTime3: Int,
    @RecordField("Hol1Time1", 23) val hol1Time1: Int, @RecordField("Hol1Time2", 24) val hol1Time2: Int, @RecordField("Hol1Time3", 25) val hol1Time3: Int,
    @RecordField("Hol2Time1", 26) val hol2Time1: Int, @RecordField("Hol2Time2", 27) val hol2Time2: Int, @RecordField("Hol2Time3", 28) val hol2Time3: Int,
    @RecordField("Hol3Time1", 29) val hol3Time1: Int, @RecordField("Hol3Time2", 30) val hol3Time2: Int, @RecordField("Hol3Time3", 31) val hol3Time3: Int,
    @RecordField("StartTime", 32) val startTime: Int,
    @RecordField("EndTime", 33) val endTime: Int,
) {
    // Example: encodeTimePeriod(8, 30, 17, 0) gives 830 shl 16 = 54394880, plus 1700, for
    // 54396580. The largest valid start, 2359, stays below Int overflow. Hours and minutes are not
    // range-checked.
    companion object {
        /** One period: start HHMM in the high 16 bits, end HHMM in the low 16 bits. */
        fun encodeTimePeriod(startHour: Int, startMinute: Int, stopHour: Int, stopMinute: Int): Int =
            ((startHour * 100 + startMinute) shl 16) + (stopHour * 100 + stopMinute)
    }
}
