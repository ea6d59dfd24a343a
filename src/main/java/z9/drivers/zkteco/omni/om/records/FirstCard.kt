/*
 * Record tying a door, timezone and pin; the empty constructor gives door 1, timezone 1, pin 0.
 */
package z9.drivers.zkteco.omni.om.records

data class FirstCard(
    @RecordField("DoorID", 1) val doorId: Int,
    @RecordField("TimezoneID", 2) val timezoneId: Int,
    @RecordField("Pin", 3) val pin: Int,
    @RecordField("DevID", 4) val devId: Int? = null,
) {
    constructor() : this(1, 1, 0, null)
}
