package z9.drivers.zkteco.omni.om.records

data class BioPhotoDelete(
    val pin: Int? = null,
    val type: Int? = null,
) {
    override fun toString(): String {
        return "BioPhotoDelete(pin=${pin}, type=${type})"
    }
}
