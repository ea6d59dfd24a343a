package z9.drivers.zkteco.omni

import org.apache.logging.log4j.Logger
import z9.util.UnobfuscatedLoggerFactory
import java.io.Serializable

private val logger: Logger = UnobfuscatedLoggerFactory.getLogger(DataFormatSlotMap::class.java, "z9.drivers.zkteco.omni",
    "DataFormatSlotMap")

/**
 * Manages assignment of ZK device data format slots (WgFormat 1-100)
 * to domain wiegand formats.
 */
class DataFormatSlotMap(private val logPrefix: String) : Serializable {
    @Suppress("unused") companion object {
        private const val serialVersionUID = 1L

        /** Minimum slot number for custom format assignment. */
        const val MIN_SLOT = 1

        /** Maximum slot number for custom formats. */
        const val MAX_SLOT = 100
    }

    /** Bidirectional mapping: slot number → wiegand format unid */
    private val slotToFormatUnid = mutableMapOf<Int, Int>()
    /** Bidirectional mapping: wiegand format unid → slot number */
    private val formatUnidToSlot = mutableMapOf<Int, Int>()

    /** Next slot to try when assigning (round-robin) */
    private var nextSlot: Int = MIN_SLOT

    /**
     * Get the slot assigned to a wiegand format.
     *
     * @param formatUnid Domain wiegand format unid
     * @return ZK data format slot (1-100), or null if not assigned
     */
    @Synchronized
    fun getSlot(formatUnid: Int): Int? {
        return formatUnidToSlot[formatUnid]
    }

    /**
     * Assign the next available slot to a wiegand format.
     * Uses round-robin approach starting from the next available slot.
     *
     * @param formatUnid Domain wiegand format unid
     * @return The assigned slot number (1-100)
     * @throws MaxDataFormatSlotException if no slots are available
     */
    @Synchronized
    fun assignNextSlot(formatUnid: Int): Int {
        // If format already has a slot, return it
        formatUnidToSlot[formatUnid]?.let { return it }

        // Find next available slot starting from nextSlot
        val slot = findNextAvailableSlot()
            ?: throw MaxDataFormatSlotException("No available data format slots (max 100)")

        slotToFormatUnid[slot] = formatUnid
        formatUnidToSlot[formatUnid] = slot

        logger.info("${logPrefix}Assigned data format slot $slot to format unid=$formatUnid")
        return slot
    }

    /**
     * Manually assign a specific slot to a format (used when restoring).
     *
     * @param slot ZK data format slot (1-100)
     * @param formatUnid Domain wiegand format unid
     */
    @Synchronized
    fun assignSlot(slot: Int, formatUnid: Int) {
        if (slot < MIN_SLOT || slot > MAX_SLOT) {
            logger.warn("${logPrefix}Invalid data format slot $slot for format unid=$formatUnid")
            return
        }

        // Remove any existing assignments for this format
        formatUnidToSlot[formatUnid]?.let { oldSlot ->
            slotToFormatUnid.remove(oldSlot)
        }

        // Remove any existing format at this slot
        slotToFormatUnid[slot]?.let { oldFormatUnid ->
            formatUnidToSlot.remove(oldFormatUnid)
        }

        slotToFormatUnid[slot] = formatUnid
        formatUnidToSlot[formatUnid] = slot

        // Update nextSlot to avoid conflicts
        if (slot >= nextSlot) {
            nextSlot = slot + 1
            if (nextSlot > MAX_SLOT) {
                nextSlot = MIN_SLOT
            }
        }

        logger.debug("${logPrefix}Restored data format slot $slot for format unid=$formatUnid")
    }

    /**
     * Remove a wiegand format from slot tracking.
     *
     * @param formatUnid Domain wiegand format unid
     */
    @Synchronized
    fun removeFormat(formatUnid: Int) {
        formatUnidToSlot.remove(formatUnid)?.let { slot ->
            slotToFormatUnid.remove(slot)
            logger.info("${logPrefix}Released data format slot $slot from format unid=$formatUnid")
        }
    }

    /**
     * Clear all slot assignments.
     */
    @Synchronized
    fun clear() {
        slotToFormatUnid.clear()
        formatUnidToSlot.clear()
        nextSlot = MIN_SLOT
    }

    /**
     * Get a copy of all slot assignments.
     */
    @Synchronized
    fun getAllAssignedSlots(): Map<Int, Int> = slotToFormatUnid.toMap()

    /**
     * Find the next available slot using round-robin search.
     *
     * @return Slot number (1-100) or null if all slots are taken
     */
    private fun findNextAvailableSlot(): Int? {
        // First try from nextSlot to MAX_SLOT
        for (slot in nextSlot..MAX_SLOT) {
            if (slot !in slotToFormatUnid) {
                nextSlot = slot + 1
                if (nextSlot > MAX_SLOT) nextSlot = MIN_SLOT
                return slot
            }
        }

        // Wrap around and search from MIN_SLOT to nextSlot
        for (slot in MIN_SLOT until nextSlot) {
            if (slot !in slotToFormatUnid) {
                nextSlot = slot + 1
                return slot
            }
        }

        return null
    }

    /**
     * Parse a RemoteTag string into a slot number.
     * RemoteTag format for data formats: just the slot number as string
     *
     * @param remoteTag The RemoteTag string
     * @return The slot number, or null if invalid
     */
    fun parseRemoteTag(remoteTag: String?): Int? {
        return remoteTag?.toIntOrNull()
    }

    /**
     * Create a RemoteTag string for a slot.
     *
     * @param slot ZK data format slot (1-100)
     * @return String representation for RemoteTag
     */
    fun createRemoteTag(slot: Int): String = slot.toString()
}
