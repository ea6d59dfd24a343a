/*
 * Delete request keyed by pin text; the Int constructor stringifies a pin, and ALL passes *.
 */
package z9.drivers.zkteco.omni.om.records

data class MulCardUserDelete(
    @RecordField("Pin", 1) val pin: String,
) {
    constructor(pinInt: Int) : this(pinInt.toString())

    companion object {
        val ALL = MulCardUserDelete("*")
    }
}
