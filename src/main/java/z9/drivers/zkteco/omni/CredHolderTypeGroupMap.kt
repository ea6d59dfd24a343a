package z9.drivers.zkteco.omni

import org.apache.logging.log4j.Logger
import z9.util.UnobfuscatedLoggerFactory
import java.io.Serializable

// Logger for CredHolderTypeGroupMap class
private val logger: Logger = UnobfuscatedLoggerFactory.getLogger(CredHolderTypeGroupMap::class.java,
    "z9.drivers.zkteco.omni", "CredHolderTypeGroupMap")

/**
 * Manages mapping between CredHolder types
 * and ZK device user groups (1-255).
 */
class CredHolderTypeGroupMap(private val logPrefix: String) : Serializable {
    companion object {
        private const val serialVersionUID = 1L
        const val GROUP_NO_TYPE = 0  // Group ID for users with no CredHolderType
        const val MIN_GROUP = 1
        const val MAX_GROUP = 255
    }

    /**
     * Bidirectional mapping between ZK group IDs (1-255) and CredHolderType unids
     */
    private val groupToCredHolderTypeUnid = mutableMapOf<Int, Int>()
    private val credHolderTypeUnidToGroup = mutableMapOf<Int, Int>()
    private var nextGroup: Int = MIN_GROUP

    /**
     * Gets the ZK group ID assigned to a CredHolderType unid.
     */
    @Synchronized
    fun getGroup(credHolderTypeUnid: Int): Int? {
        return credHolderTypeUnidToGroup[credHolderTypeUnid]
    }

    /**
     * Assigns a ZK group ID for a CredHolderType unid.
     * Reuses the same group if this CredHolderType was already assigned.
     * Always assigns a new group for new CredHolderTypes.
     *
     * @param credHolderTypeUnid The CredHolderType unid
     * @return The assigned group ID (1-255)
     * @throws MaxCredHolderTypeGroupException if all 255 groups are already assigned
     */
    @Synchronized
    fun assignNextGroup(credHolderTypeUnid: Int): Int {
        // Check if this CredHolderType already has a group
        credHolderTypeUnidToGroup[credHolderTypeUnid]?.let {
            return it
        }

        // Find next available group
        val group = findNextAvailableGroup()
            ?: throw MaxCredHolderTypeGroupException("${logPrefix}No available groups for CredHolderType (max 255)")

        groupToCredHolderTypeUnid[group] = credHolderTypeUnid
        credHolderTypeUnidToGroup[credHolderTypeUnid] = group

        logger.info("""${logPrefix}Assigned group $group to CredHolderType unid=$credHolderTypeUnid""")

        return group
    }

    /**
     * Manually assign a specific group to a CredHolderType unid.
     * Used to restore previous assignments.
     *
     * @param group The group ID (1-255)
     * @param credHolderTypeUnid The CredHolderType unid
     */
    @Synchronized
    fun assignGroup(group: Int, credHolderTypeUnid: Int) {
        if (group < MIN_GROUP || group > MAX_GROUP) {
            logger.warn("""${logPrefix}Invalid group $group for CredHolderType unid=$credHolderTypeUnid""")
            return
        }

        // Remove old mapping if exists
        credHolderTypeUnidToGroup[credHolderTypeUnid]?.let { oldGroup ->
            groupToCredHolderTypeUnid.remove(oldGroup)
        }
        groupToCredHolderTypeUnid[group]?.let { oldCredHolderType ->
            credHolderTypeUnidToGroup.remove(oldCredHolderType)
        }

        groupToCredHolderTypeUnid[group] = credHolderTypeUnid
        credHolderTypeUnidToGroup[credHolderTypeUnid] = group

        // Update nextGroup if necessary
        if (group >= nextGroup) {
            nextGroup = group + 1
            if (nextGroup > MAX_GROUP) {
                nextGroup = MIN_GROUP  // Wrap around
            }
        }

        logger.debug("""${logPrefix}Restored group $group for CredHolderType unid=$credHolderTypeUnid""")
    }

    /**
     * Removes a CredHolderType from the group map.
     * Frees up the group for reuse.
     *
     * @param credHolderTypeUnid The CredHolderType unid to remove
     */
    @Synchronized
    fun removeCredHolderType(credHolderTypeUnid: Int) {
        val group = credHolderTypeUnidToGroup.remove(credHolderTypeUnid)
        if (group != null) {
            groupToCredHolderTypeUnid.remove(group)
            logger.info("""${logPrefix}Released group $group from CredHolderType unid=$credHolderTypeUnid""")
        }
    }

    /**
     * Clears all assignments.
     */
    @Synchronized
    fun clear() {
        groupToCredHolderTypeUnid.clear()
        credHolderTypeUnidToGroup.clear()
        nextGroup = MIN_GROUP
    }

    /**
     * Gets a copy of the CredHolderType unid→group assignments.
     */
    @Synchronized
    fun getUnidToGroupMap(): Map<Int, Int> {
        return credHolderTypeUnidToGroup.toMap()
    }

    /**
     * Gets a copy of all group→CredHolderType unid assignments.
     */
    @Synchronized
    fun getAllAssignedGroups(): Map<Int, Int> {
        return groupToCredHolderTypeUnid.toMap()
    }

    /**
     * Private helper: Finds next available group using round-robin strategy.
     */
    private fun findNextAvailableGroup(): Int? {
        // Try from nextGroup to MAX_GROUP
        for (group in nextGroup..MAX_GROUP) {
            if (!groupToCredHolderTypeUnid.containsKey(group)) {
                nextGroup = group + 1
                if (nextGroup > MAX_GROUP) {
                    nextGroup = MIN_GROUP
                }
                return group
            }
        }

        // Wrap around and try from MIN_GROUP to nextGroup-1
        for (group in MIN_GROUP until nextGroup) {
            if (!groupToCredHolderTypeUnid.containsKey(group)) {
                nextGroup = group + 1
                return group
            }
        }

        // Exhausted all 255 groups
        return null
    }

    /**
     * Parses a RemoteTag string into a group ID if it matches the "GRP:N" pattern.
     *
     * @param remoteTag The RemoteTag string (e.g., "GRP:5")
     * @return The group ID or null if not a valid group tag
     */
    fun parseRemoteTag(remoteTag: String?): Int? {
        if (remoteTag == null) return null

        if (!remoteTag.startsWith("GRP:")) return null

        return remoteTag.removePrefix("GRP:").toIntOrNull()
    }

    /**
     * Creates a RemoteTag string for a group ID.
     *
     * @param group The group ID (1-255)
     * @return RemoteTag string (e.g., "GRP:5")
     */
    fun createRemoteTag(group: Int): String {
        return "GRP:$group"
    }
}
