/*
 * Holds five text fields, time through door, each empty unless given.
 */
package z9.drivers.zkteco.omni.om.records

data class RealTimeState(
  @RecordField("time", 1) val time: String = "",
  @RecordField("sensor", 2) val sensor: String = "",
  @RecordField("relay", 3) val relay: String = "",
  @RecordField("alarm", 4) val alarm: String = "",
  @RecordField("door", 5) val door: String = "",
) {
  /**
   * Sets all five fields to empty strings, the same as the defaults.
   */
  constructor() : this("", "", "", "", "")
}
