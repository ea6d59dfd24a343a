package z9.drivers.zkteco.omni

import java.util.Calendar
import java.util.Date
import java.util.TimeZone

/**
 * ZK Omni date format converter for cardholder validity periods.
 *
 * ## Supported Formats
 *
 * | Option | Format | Example | Description |
 * |--------|--------|---------|-------------|
 * | Format 0 | YYYYMMDD | `20260123` | 8-digit string YYYYMMDD, time assumed 0:0:0 |
 * | Format 1 | Seconds | `837566625` | Seconds since 2000 with custom rules |
 *
 * ## Format 1 (Seconds)
 *
 * ### Rules:
 * - 1 month = 31 days (fixed, not calendar-based)
 * - 1 year = 12 months = 372 days
 * - 1 day = 86400 seconds
 * - All dates are relative to the year 2000
 */
object ZkOmniDateFormat {

    /** Seconds per pseudo-day (always 86400, no DST) */
    private const val SECONDS_PER_DAY = 86400

    /** Days per month in ZK format (fixed, not calendar-based) */
    private const val DAYS_PER_MONTH = 31

    /** Months per year in ZK format */
    private const val MONTHS_PER_YEAR = 12

    /** Days per year in ZK format (12 * 31) */
    private const val DAYS_PER_YEAR = MONTHS_PER_YEAR * DAYS_PER_MONTH  // 372

    /** Base year for ZK Format 1 (all dates are relative to this year) */
    private const val BASE_YEAR = 2000

    /**
     * Encodes a Java Date to ZK Format 0 (YYYYMMDD string).
     *
     * Hours, minutes, and seconds are ignored - all times are assumed to be 00:00:00.
     *
     * @param date The Java Date to encode
     * @param timeZone The device's timezone (for consistent interpretation)
     * @return 8-character string in YYYYMMDD format, or "0" if date is null
     *
     * Example: `encodeFormat0(Date("2026-01-23"), UTC)` returns `"20260123"`
     */
    fun encodeFormat0(date: Date?, timeZone: TimeZone): String {
        if (date == null) return "0"

        val cal = Calendar.getInstance(timeZone)
        cal.time = date

        val year = cal.get(Calendar.YEAR)
        val month = cal.get(Calendar.MONTH) + 1  // Calendar.MONTH is 0-based
        val day = cal.get(Calendar.DAY_OF_MONTH)

        return String.format("%04d%02d%02d", year, month, day)
    }

    /**
     * Encodes date/time components to ZK Format 1 (seconds).
     *
     * @param year Full year (e.g., 2026, minimum 2000)
     * @param mon Month 1-12 (Calendar.MONTH is 0-based, so add 1!)
     * @param day Day of month 1-31
     * @param hour Hour 0-23
     * @param min Minute 0-59
     * @param sec Second 0-59
     * @return The `tt` value as a Long (seconds since 2000 with ZK rules)
     */
    fun encodeFormat1Fields(
        year: Int,
        mon: Int,
        day: Int,
        hour: Int = 0,
        min: Int = 0,
        sec: Int = 0
    ): Long {
        require(year >= BASE_YEAR) { "Year must be >= $BASE_YEAR, got $year" }
        require(mon in 1..12) { "Month must be 1-12, got $mon" }
        require(day in 1..31) { "Day must be 1-31, got $day" }
        require(hour in 0..23) { "Hour must be 0-23, got $hour" }
        require(min in 0..59) { "Minute must be 0-59, got $min" }
        require(sec in 0..59) { "Second must be 0-59, got $sec" }

        // Calculate total days using ZK rules:
        // days = (Y - 2000) * DAYS_PER_YEAR + (M - 1) * DAYS_PER_MONTH + (D - 1)

        // Note: We subtract 1 from month and day because they start at 1, not 0
        val totalDays = (year - BASE_YEAR) * DAYS_PER_YEAR + (mon - 1) * DAYS_PER_MONTH + (day - 1)

        // Calculate seconds within the day
        val secondsInDay = hour * 3600 + min * 60 + sec

        // Total seconds
        return totalDays.toLong() * SECONDS_PER_DAY + secondsInDay
    }

    /**
     * Encodes a Java Date to ZK Format 1 (seconds).
     *
     * Extracts date/time components using the specified timezone, then encodes
     * using ZK's custom epoch (year 2000 base, 31 days/month, 372 days/year).
     *
     * @param date The Java Date to encode
     * @param timeZone The device's timezone (for consistent interpretation)
     * @return The `tt` value as a String (seconds since 2000 with ZK rules), or "0" if date is null
     *
     * Example (UTC): `encodeFormat1(Date("2026-01-23T01:23:45Z"), UTC)` returns `"837566625"`
     */
    fun encodeFormat1(date: Date?, timeZone: TimeZone): String {
        if (date == null) return "0"

        val cal = Calendar.getInstance(timeZone)
        cal.time = date

        val tt = encodeFormat1Fields(
            year = cal.get(Calendar.YEAR),
            mon = cal.get(Calendar.MONTH) + 1,  // Calendar.MONTH is 0-based
            day = cal.get(Calendar.DAY_OF_MONTH),
            hour = cal.get(Calendar.HOUR_OF_DAY),
            min = cal.get(Calendar.MINUTE),
            sec = cal.get(Calendar.SECOND)
        )

        return tt.toString()
    }

    /**
     * Decodes ZK Format 0 (YYYYMMDD string) to a Java Date, neglecting time info.
     *
     * @param encoded 8-character string in YYYYMMDD format
     * @param timeZone The device's timezone (for consistent interpretation)
     * @return Java Date set to midnight (00:00:00) on the specified date, or null if invalid
     *
     * Example (UTC): `decodeFormat0("20260123", UTC)` returns `Date("2026-01-23T00:00:00Z")`
     */
    fun decodeFormat0(encoded: String, timeZone: TimeZone): Date? {
        if (encoded == "0" || encoded.isBlank()) return null
        if (encoded.length != 8) return null

        return try {
            val year = encoded.substring(0, 4).toInt()
            val month = encoded.substring(4, 6).toInt()
            val day = encoded.substring(6, 8).toInt()

            val cal = Calendar.getInstance(timeZone)
            // Calendar.MONTH is 0-based
            cal.set(year, month - 1, day, 0, 0, 0)
            cal.set(Calendar.MILLISECOND, 0)
            cal.time
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Decoded date/time components from ZK Format 1.
     */
    data class DecodedFields(
        val year: Int,   // Full year (e.g., 2026)
        val mon: Int,    // Month 1-12
        val day: Int,    // Day of month 1-31
        val hour: Int,   // Hour 0-23
        val min: Int,    // Minute 0-59
        val sec: Int     // Second 0-59
    )

    /**
     * Decodes ZK Format 1 (seconds) to component fields.
     *
     * @param tt The seconds value from ZK
     * @return DecodedFields with separated components
     */
    fun decodeFormat1Fields(tt: Long): DecodedFields {
        var remaining = tt

        // Extract seconds within day
        val sec = (remaining % 60).toInt()
        remaining /= 60
        val min = (remaining % 60).toInt()
        remaining /= 60
        val hour = (remaining % 24).toInt()
        remaining /= 24

        // Now remaining = total days since 2000
        val day = (remaining % DAYS_PER_MONTH).toInt() + 1
        remaining /= DAYS_PER_MONTH
        val mon = (remaining % MONTHS_PER_YEAR).toInt() + 1
        remaining /= MONTHS_PER_YEAR
        val year = remaining.toInt() + BASE_YEAR

        return DecodedFields(year, mon, day, hour, min, sec)
    }

    /**
     * Decodes ZK Format 1 (seconds) to a Java Date.
     *
     * Reconstructs the date/time from ZK's custom epoch and converts to a Java Date
     * using the specified timezone.
     *
     * @param encoded The seconds as a String from ZK
     * @param timeZone The device's timezone (for consistent interpretation)
     * @return Java Date representing the stored date/time, or null if invalid
     *
     * Example (UTC): `decodeFormat1("837566625", UTC)` returns `Date("2026-01-23T01:23:45Z")`
     */
    fun decodeFormat1(encoded: String, timeZone: TimeZone): Date? {
        if (encoded == "0" || encoded.isBlank()) return null

        return try {
            val fields = decodeFormat1Fields(encoded.toLong())
            val cal = Calendar.getInstance(timeZone)
            // Calendar.MONTH is 0-based
            cal.set(fields.year, fields.mon - 1, fields.day, fields.hour, fields.min, fields.sec)
            cal.set(Calendar.MILLISECOND, 0)
            cal.time
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Date format encoding options for validity period.
     */
    enum class DateFormatOption {
        /** Disabled (no validity period) - sends "0" */
        DISABLED,
        /** Format 0: YYYYMMDD string */
        FORMAT_0_YYYYMMDD,
        /** Format 1: Seconds since 2000 with ZK rules */
        FORMAT_1_SECONDS
    }

    /**
     * Encodes a date for ZK validity period based on the chosen format.
     *
     * @param date The Java Date to encode (null = disabled/no validity)
     * @param option The format option to use
     * @param timeZone The device's timezone (for consistent interpretation)
     * @return The encoded date string, or "0" if disabled
     *
     * | Option | Example Output |
     * |--------|----------------|
     * | DISABLED | "0" |
     * | FORMAT_0_YYYYMMDD | "20260123" |
     * | FORMAT_1_SECONDS | "837566625" |
     */
    fun encode(date: Date?, option: DateFormatOption, timeZone: TimeZone): String {
        return when (option) {
            DateFormatOption.DISABLED -> "0"
            DateFormatOption.FORMAT_0_YYYYMMDD -> encodeFormat0(date, timeZone)
            DateFormatOption.FORMAT_1_SECONDS -> encodeFormat1(date, timeZone)
        }
    }

    /**
     * Encodes start date for ZK validity period.
     *
     * @param date The start date (null = no start restriction)
     * @param option The format option to use
     * @param timeZone The device's timezone (for consistent interpretation)
     */
    fun encodeStartTime(
        date: Date?,
        option: DateFormatOption,
        timeZone: TimeZone
    ): String {
        if (option == DateFormatOption.DISABLED) return "0"
        return encode(date, option, timeZone)
    }


    /**
     * Encodes end date for ZK validity period.
     *
     * @param date The end date (null = no end restriction)
     * @param option The format option to use
     * @param timeZone The device's timezone (for consistent interpretation)
     */
    fun encodeEndTime(
        date: Date?,
        option: DateFormatOption,
        timeZone: TimeZone
    ): String {
        if (option == DateFormatOption.DISABLED) return "0"
        return encode(date, option, timeZone)
    }

}
