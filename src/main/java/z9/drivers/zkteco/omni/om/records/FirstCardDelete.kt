/*
 * Picks which first-card records to delete and renders that choice as a filter string.
 */
package z9.drivers.zkteco.omni.om.records

data class FirstCardDelete(
    val doorId: Int? = null,
    val pin: Int? = null,
) {
    /**
     * Door id wins over pin, so FirstCardDelete(2, 5) gives DoorID=2; with neither set, as in ALL,
     * it gives *.
     */
    fun toRecord(): String = when {
        doorId != null -> "DoorID=$doorId"
        pin != null -> "Pin=$pin"
        else -> "*"
    }

    companion object {
        val ALL = FirstCardDelete()
        fun byDoor(doorId: Int) = FirstCardDelete(doorId = doorId)
        fun byPin(pin: Int) = FirstCardDelete(pin = pin)
    }
}
