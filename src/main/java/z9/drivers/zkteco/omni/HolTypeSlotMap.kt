package z9.drivers.zkteco.omni

import java.io.Serializable
import org.apache.logging.log4j.Logger
import z9.util.UnobfuscatedLoggerFactory

private val logger: Logger = UnobfuscatedLoggerFactory.getLogger(HolTypeSlotMap::class.java, "z9.drivers.zkteco.omni", "HolTypeSlotMap")

/**
 * A thread-safe, persistable map of holiday type unids to their Remote_Tag slot numbers (1-3).
 *
 * Slot assignments (1-3) identify the target slot in the device's holiday type table.
 *
 * This class is:
 * - Serializable
 * - Thread-safe
 */
class HolTypeSlotMap(private val logPrefix: String) : Serializable {

  companion object {
    private const val serialVersionUID = 1L

    /** Minimum valid slot number */
    const val MIN_SLOT = 1

    /** Maximum valid slot number */
    const val MAX_SLOT = 3
  }
  
  /** Maps slot number (1-3) to HolType unid */
  private val slotToHolTypeUnid = mutableMapOf<Int, Int>()
  
  /** Maps HolType unid to slot number (1-3) */
  private val holTypeUnidToSlot = mutableMapOf<Int, Int>()
  
  /** Next slot number to try when assigning */
  private var nextSlot = MIN_SLOT
  
  /**
   * Get the slot number for a given HolType unid.
   * 
   * @param holTypeUnid The HolType unid
   * @return The slot number (1-3), or null if not assigned
   */
  @Synchronized
  fun getSlot(holTypeUnid: Int): Int? {
    return holTypeUnidToSlot[holTypeUnid]
  }
  
  /**
   * Assign the next available slot number for a HolType.
   * If the HolType already has a slot, returns the existing one.
   * 
   * @param holTypeUnid The HolType unid
   * @return The assigned slot number (1-3)
   * @throws MaxHolTypeSlotException if all slots are used
   */
  @Synchronized
  fun assignNextSlot(holTypeUnid: Int): Int {
    // Check if this HolType already has a slot
    holTypeUnidToSlot[holTypeUnid]?.let { existingSlot ->
      return existingSlot
    }
    
    // Find next available slot
    val slot = findNextAvailableSlot()
      ?: throw MaxHolTypeSlotException("${logPrefix}No available holiday type slots (max $MAX_SLOT holiday types)")
    
    // Assign the slot
    slotToHolTypeUnid[slot] = holTypeUnid
    holTypeUnidToSlot[holTypeUnid] = slot
    
    logger.info("${logPrefix}Assigned holiday type slot $slot to HolType unid=$holTypeUnid")
    return slot
  }
  
  /**
   * Assign a specific slot number to a HolType.
   * 
   * @param slot The slot number to assign (1-3)
   * @param holTypeUnid The HolType unid
   */
  @Synchronized
  fun assignSlot(slot: Int, holTypeUnid: Int) {
    if (slot < MIN_SLOT || slot > MAX_SLOT) {
      logger.warn("${logPrefix}Invalid holiday type slot $slot for HolType unid=$holTypeUnid")
      return
    }
    
    // Remove any existing assignment for this HolType (in case it moved slots)
    holTypeUnidToSlot[holTypeUnid]?.let { oldSlot ->
      slotToHolTypeUnid.remove(oldSlot)
    }
    
    // Remove any existing HolType at this slot
    slotToHolTypeUnid[slot]?.let { oldHolTypeUnid ->
      holTypeUnidToSlot.remove(oldHolTypeUnid)
    }
    
    slotToHolTypeUnid[slot] = holTypeUnid
    holTypeUnidToSlot[holTypeUnid] = slot
    
    // Update nextSlot to avoid conflicts
    if (slot >= nextSlot) {
      nextSlot = slot + 1
      if (nextSlot > MAX_SLOT) nextSlot = MIN_SLOT
    }
    
    logger.debug("${logPrefix}Restored holiday type slot $slot for HolType unid=$holTypeUnid")
  }
  
  /**
   * Remove a HolType from the slot map (frees up the slot).
   * 
   * @param holTypeUnid The HolType unid to remove
   */
  @Synchronized
  fun removeHolType(holTypeUnid: Int) {
    val slot = holTypeUnidToSlot.remove(holTypeUnid)
    if (slot != null) {
      slotToHolTypeUnid.remove(slot)
      logger.info("${logPrefix}Released holiday type slot $slot from HolType unid=$holTypeUnid")
    }
  }
  
  /**
   * Clear all slot assignments.
   */
  @Synchronized
  fun clear() {
    slotToHolTypeUnid.clear()
    holTypeUnidToSlot.clear()
    nextSlot = MIN_SLOT
  }
  
  /**
   * Get a read-only map of HolType unid → slot for iteration.
   * 
   * @return Immutable map of holTypeUnid → slot
   */
  @Synchronized
  fun getUnidToSlotMap(): Map<Int, Int> {
    return holTypeUnidToSlot.toMap()
  }
  
  /**
   * Get a read-only map of all assigned slots.
   * 
   * @return Immutable map of slot → holTypeUnid
   */
  @Synchronized
  fun getAllAssignedSlots(): Map<Int, Int> {
    return slotToHolTypeUnid.toMap()
  }
  
  /**
   * Find the next available slot number.
   */
  private fun findNextAvailableSlot(): Int? {
    // First try from nextSlot to MAX
    for (slot in nextSlot..MAX_SLOT) {
      if (slot !in slotToHolTypeUnid) {
        nextSlot = slot + 1
        if (nextSlot > MAX_SLOT) nextSlot = MIN_SLOT
        return slot
      }
    }
    
    // Then try from MIN to nextSlot
    for (slot in MIN_SLOT until nextSlot) {
      if (slot !in slotToHolTypeUnid) {
        nextSlot = slot + 1
        return slot
      }
    }
    
    return null // All slots occupied
  }
  
  /**
   * Parse a Remote_Tag to extract the slot number.
   * 
   * @param remoteTag The Remote_Tag from device (e.g., "1", "2", "3")
   * @return The slot number, or null if invalid
   */
  fun parseRemoteTag(remoteTag: String?): Int? {
    return remoteTag?.toIntOrNull()
  }
  
  /**
   * Create a Remote_Tag from a slot number.
   * 
   * @param slot The slot number (1-3)
   * @return The Remote_Tag string (e.g., "1")
   */
  fun createRemoteTag(slot: Int): String {
    return slot.toString()
  }
}
