package z9.drivers.zkteco.omni.om.records

data class WGFormatDelete(
    val formatId: Int = 0
)
