/*
 * Holiday record holding a date packed into one integer, a holiday type and a loop mode, with
 * helpers to pack and unpack that date.
 */
package z9.drivers.zkteco.omni.om.records

data class Holiday(
    @RecordField("Holiday", 1) val holiday: Int,
    @RecordField("HolidayType", 2) val holidayType: Int,
    @RecordField("Loop", 3) val loop: Int,
) {
    /**
     * The default record has date 0, type 1 and loop 2, which is LOOP_ONCE.
     */
    constructor() : this(0, 1, 2)

    companion object {
        const val LOOP_ANNUALLY = 1
        const val LOOP_ONCE = 2

        /**
         * Encode year/month/day to ZKTeco holiday integer
         */
        fun encodeDate(year: Int, month: Int, day: Int): Int =
            year * 10000 + month * 100 + day

        /**
         * Decode holiday integer to year/month/day
         */
        fun decodeDate(encoded: Int): Triple<Int, Int, Int> {
            // Reverses encodeDate by integer division: encodeDate(12, 3, 4) is 120304, which
            // splits back into 12, 3 and 4; no range check is made.
            val year = encoded / 10000
            val month = (encoded % 10000) / 100
            val day = encoded % 100
            return Triple(year, month, day)
        }
    }
}
