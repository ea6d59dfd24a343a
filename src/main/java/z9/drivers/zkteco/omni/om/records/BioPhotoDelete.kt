/*
 * Holds a bio-photo delete record: nullable PIN and Type at RecordField positions 1 and 2.
 */
package z9.drivers.zkteco.omni.om.records

data class BioPhotoDelete(
    @RecordField("PIN", 1) val pin: Int? = null,
    @RecordField("Type", 2) val type: Int? = null,
) {
    override fun toString(): String {
        return "BioPhotoDelete(pin=${pin}, type=${type})"
    }
}
