package z9.drivers.zkteco.omni.om.records

data class RealTimeState(
  val time: String = "",
  val sensor: String = "",
  val relay: String = "",
  val alarm: String = "",
  val door: String = "",
)
