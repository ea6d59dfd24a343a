package z9.drivers.zkteco.omni

import java.io.Serializable
import org.apache.logging.log4j.Logger
import z9.util.UnobfuscatedLoggerFactory

private val logger: Logger = UnobfuscatedLoggerFactory.getLogger(TimezoneSlotMap::class.java, "z9.drivers.zkteco.omni", "TimezoneSlotMap")

/**
 * Manages timezone slot assignments for ZKTeco devices.
 * Each Z9 schedule maps to a device timezone slot (2-50).
 * Slot 1 is reserved for 24/7 system timezone access.
 */
class TimezoneSlotMap(private val logPrefix: String) : Serializable {

    companion object {
        private const val serialVersionUID = 1L
        const val SLOT_24_7 = 1
        const val MIN_SLOT = 2
        const val MAX_SLOT = 50
    }

    // In-memory bidirectional mapping
    // slot -> schedule unid
    private val slotToSchedUnid = mutableMapOf<Int, Int>()
    // schedule unid -> slot
    private val schedUnidToSlot = mutableMapOf<Int, Int>()

    // Track the next slot to try when allocating
    private var nextSlot = MIN_SLOT

    /**
     * Get the timezone slot for a schedule
     * @param schedUnid Schedule UNID
     * @return Slot number (2-50) or null if not assigned
     */
    @Synchronized
    fun getSlot(schedUnid: Int): Int? {
        return schedUnidToSlot[schedUnid]
    }

    /**
     * Assign the next available timezone slot to a schedule
     * @param schedUnid Schedule UNID
     * @return Assigned slot number
     * @throws MaxTimezoneSlotException if all slots (2-50) are used
     */
    @Synchronized
    fun assignNextSlot(schedUnid: Int): Int {
        // Check if already assigned
        schedUnidToSlot[schedUnid]?.let {
            return it
        }

        // Find next available slot
        val slot = findNextAvailableSlot()
        if (slot != null) {
            slotToSchedUnid[slot] = schedUnid
            schedUnidToSlot[schedUnid] = slot
            logger.info(logPrefix + "Assigned timezone slot $slot to schedule unid=$schedUnid")
            return slot
        }

        throw MaxTimezoneSlotException("No available timezone slots (max 50)")
    }

    /**
     * Assign a specific slot to a schedule (used when restoring an assignment)
     * @param slot Slot number (must be 2-50; otherwise a warning is logged and nothing changes)
     * @param schedUnid Schedule UNID
     */
    @Synchronized
    fun assignSlot(slot: Int, schedUnid: Int) {
        if (slot !in MIN_SLOT..MAX_SLOT) {
            logger.warn(logPrefix + "Invalid timezone slot $slot for schedule unid=$schedUnid")
            return
        }

        // Remove any existing assignment
        schedUnidToSlot[schedUnid]?.let { oldSlot ->
            slotToSchedUnid.remove(oldSlot)
        }
        slotToSchedUnid[slot]?.let { oldSchedUnid ->
            schedUnidToSlot.remove(oldSchedUnid)
        }

        slotToSchedUnid[slot] = schedUnid
        schedUnidToSlot[schedUnid] = slot

        // Update next slot pointer if needed
        if (slot >= nextSlot) {
            nextSlot = slot + 1
            if (nextSlot > MAX_SLOT) {
                nextSlot = MIN_SLOT
            }
        }

        logger.debug(logPrefix + "Restored timezone slot $slot for schedule unid=$schedUnid")
    }

    /**
     * Remove a schedule's timezone slot assignment
     * @param schedUnid Schedule UNID
     */
    @Synchronized
    fun removeSchedule(schedUnid: Int) {
        val slot = schedUnidToSlot.remove(schedUnid)
        if (slot != null) {
            slotToSchedUnid.remove(slot)
            logger.info(logPrefix + "Released timezone slot $slot from schedule unid=$schedUnid")
        }
    }

    /**
     * Clear all timezone slot assignments
     */
    @Synchronized
    fun clear() {
        slotToSchedUnid.clear()
        schedUnidToSlot.clear()
        nextSlot = MIN_SLOT
    }

    /**
     * Get all assigned slots
     * @return Map of slot -> schedule unid
     */
    @Synchronized
    fun getAllAssignedSlots(): Map<Int, Int> {
        return slotToSchedUnid.toMap()
    }

    /**
     * Find the next available slot, starting from nextSlot
     * @return Next available slot or null if all slots are used
     */
    private fun findNextAvailableSlot(): Int? {
        // Try starting from nextSlot
        for (slot in nextSlot..MAX_SLOT) {
            if (!slotToSchedUnid.containsKey(slot)) {
                nextSlot = slot + 1
                if (nextSlot > MAX_SLOT) {
                    nextSlot = MIN_SLOT
                }
                return slot
            }
        }

        // If we reached MAX_SLOT, wrap around and check from MIN_SLOT to nextSlot
        for (slot in MIN_SLOT until nextSlot) {
            if (!slotToSchedUnid.containsKey(slot)) {
                nextSlot = slot + 1
                return slot
            }
        }

        // All slots are used
        return null
    }

    /**
     * Parse remoteTag from a device to extract the timezone slot
     * @param remoteTag The remoteTag string from the device
     * @return The slot number or null if invalid
     */
    fun parseRemoteTag(remoteTag: String?): Int? {
        return remoteTag?.toIntOrNull()
    }

    /**
     * Create a remoteTag string for a timezone slot
     * @param slot The slot number
     * @return The remoteTag string
     */
    fun createRemoteTag(slot: Int): String {
        return slot.toString()
    }
}
