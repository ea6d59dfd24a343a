package z9.drivers.zkteco.omni.om.records

data class TemplateV10Delete(
    val pin: Int? = null,
    val fingerId: Int? = null,
)
