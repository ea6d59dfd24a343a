package z9.drivers.zkteco.omni.om.records

data class BioDataDelete(
    val type: Int? = null,
    val pin: Int? = null,
    val no: Int? = null,
) {
    override fun toString(): String {
        return "BioDataDelete(type=$type, pin=$pin, no=$no)"
    }
}
