/*
 * Identifies biometric data to delete, with type at position 1, ahead of pin and no.
 */
package z9.drivers.zkteco.omni.om.records

data class BioDataDelete(
    @RecordField("Type", 1) val type: Int? = null,
    @RecordField("Pin", 2) val pin: Int? = null,
    @RecordField("No", 3) val no: Int? = null,
) {
    override fun toString(): String {
        return "BioDataDelete(type=$type, pin=$pin, no=$no)"
    }
}
