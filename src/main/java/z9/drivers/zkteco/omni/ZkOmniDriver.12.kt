package z9.drivers.zkteco.omni

import org.hibernate.Session
import org.hibernate.criterion.Restrictions
import z9.db.DbFacade
import z9.drivers.DriverBase
import z9.drivers.UnconvertableDomainObjectException
import z9.drivers.access.AccessTransaction
import z9.drivers.apisync.ApiSyncTaskElement
import z9.drivers.sync.SyncUpdateSpec
import z9.drivers.zkteco.omni.om.records.FirstCard
import z9.drivers.zkteco.omni.om.records.FirstCardDelete
import z9.drivers.zkteco.omni.om.records.HolidayDelete
import z9.drivers.zkteco.omni.om.records.MultiMCardDelete
import z9.drivers.zkteco.omni.om.records.TimeZoneDelete
import z9.drivers.zkteco.omni.om.records.WGFormatDelete
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.om.cred.Cred
import z9.om.cred.priv.Priv
import z9.om.cred.priv.RolePrivBinding
import z9.om.dev.MultiCredDoorAccessRestriction
import z9.om.dev.types.Door
import z9.om.sync.SyncObjType
import z9.om.sync.SyncStateElement
import z9.xml.PrivRef

@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
class ZkOmniDriver : DriverBase() {

    /**
     * Build multi-card restriction commands for a door.
     *
     * @param doorState door process state
     * @param restriction the MultiCredDoorAccessRestriction
     * @param session Hibernate session
     * @param logPrefix log prefix string
     */
    private fun buildMultiCardMappings(
        doorState: DoorState,
        restriction: MultiCredDoorAccessRestriction,
        session: Session,
        logPrefix: String
    ) {
        val domain2ZkOmni = doorState.domain2ZkOmni
        // Assign groups to all CredHolderTypes in this restriction
        for (element in restriction.elements ?: emptySet()) {
            element.credHolderType?.unid?.let { credHolderTypeUnid ->
                try {
                    doorState.credHolderTypeGroupMap.assignNextGroup(credHolderTypeUnid)
                } catch (e: MaxCredHolderTypeGroupException) {
                    logger.warn(logPrefix + "buildMultiCardMappings: " + e.message)
                }
            }
        }

        val commandBuilder = CommandBuilder(doorState.commandId, logPrefix)
        val doorId = 1

        // Delete existing multi-card records, then add this restriction
        commandBuilder.delete(MultiMCardDelete.ALL)

        try {
            val record = domain2ZkOmni.toMultiMCard(restriction, doorId, 0, doorState.credHolderTypeGroupMap)
            commandBuilder.update(record)
            logger.info(logPrefix + "buildMultiCardMappings: Added MultiMCard for restriction unid=" +
                    restriction.unid)
        } catch (e: UnconvertableDomainObjectException) {
            logger.warn(logPrefix + "buildMultiCardMappings: Skipping restriction unid=" +
                    restriction.unid + ": " + e.message)
        }

        val commandsStr = commandBuilder.build()
        if (commandsStr.length > 0) {
            doorState.pendingMultiMCardCommands = commandsStr
            doorState.commandId = commandBuilder.commandId
            logger.info(logPrefix + "buildMultiCardMappings: Built " +
                    commandBuilder.commands.size + " multi-card commands")
        } else {
            doorState.pendingMultiMCardCommands = null
            logger.info(logPrefix + "buildMultiCardMappings: No multi-card commands to send")
        }
    }

    /**
     * Build first-card user records for a door.
     *
     * Only synced creds whose door access modifiers have firstCredUnlock=true are included.
     *
     * @param doorState door process state
     * @param door the domain Door
     * @param session Hibernate session
     * @param logPrefix log prefix string
     */
    private fun buildFirstCardRecords(
        doorState: DoorState,
        door: Door,
        session: Session,
        logPrefix: String
    ) {
        val commandBuilder = CommandBuilder(doorState.commandId, logPrefix)
        val doorId = 1
        val timezoneId = 1

        // Delete existing first-card records, then re-add
        commandBuilder.delete(FirstCardDelete.ALL)

        var firstCardCount = 0
        val syncedCreds = doorState.syncStateTracker.getSyncStateElements_NoChange(session, SyncObjType.CRED, 0)
        for (element in syncedCreds) {
            try {
                val cred = DbFacade.getNoCache(session, Cred::class.java, element.objUnid)
                if (cred == null) {
                    logger.debug(logPrefix + "buildFirstCardRecords: Cred not found for objUnid=" +
                            element.objUnid)
                    continue
                }
                val modifiers = AccessTransaction.getDoorAccessModifiers(cred)
                if (modifiers.firstCredUnlock == true) {
                    val credUnid = cred.unid
                    val firstCard = FirstCard(doorId, timezoneId, credUnid)
                    commandBuilder.update(firstCard)
                    firstCardCount++
                    logger.info(logPrefix + "buildFirstCardRecords: Added first-card record for cred unid=" +
                            cred.unid)
                }
            } catch (e: Exception) {
                logger.warn(logPrefix + "buildFirstCardRecords: Error processing cred objUnid=" +
                        element.objUnid + ": " + e.message)
            }
        }

        val commandsStr = commandBuilder.build()
        if (commandsStr.length > 0) {
            doorState.pendingFirstCardCommands = commandsStr
            doorState.commandId = commandBuilder.commandId
            logger.info(logPrefix + "buildFirstCardRecords: Built " +
                    commandBuilder.commands.size + " first-card commands (" +
                    firstCardCount + " first-card users)")
        } else {
            doorState.pendingFirstCardCommands = null
            logger.info(logPrefix + "buildFirstCardRecords: No first-card commands to send")
        }
    }

    /**
     * Build a remote tag for a multi-card cred entry.
     * Stored as "MCU:<credHolderUnid>:<hexCode>".
     */
    private fun buildMulCardCredRemoteTag(credHolderUnid: Int, cardNumHex: String): String {
        return "MCU:" + credHolderUnid + ":" + cardNumHex
    }

    /**
     * Parse a multi-card cred remote tag.
     * Expected format: "MCU:<credHolderUnid>:<hexCode>"
     *
     * @return Pair(credHolderUnid, hexCode) or null if tag format is invalid
     */
    private fun parseMulCardCredRemoteTag(remoteTag: String?): Pair<Int, String>? {
        if (remoteTag == null || !remoteTag.startsWith("MCU:")) return null
        val parts = remoteTag.removePrefix("MCU:").split(":", limit = 2)
        if (parts.size != 2) return null
        val credHolderUnid = parts[0].toIntOrNull() ?: return null
        val hexCode = parts[1]
        if (hexCode.isEmpty()) return null
        return Pair(credHolderUnid, hexCode)
    }

    /**
     * Convert stored sync state to an API delete spec.
     * The previously-synced value is recovered from the remoteTag,
     * removed from the local slot map, and the matching delete is set on the task element.
     * A warning is logged whenever no delete could be built.
     */
    private fun domain2ApiDelete(doorState: DoorState, taskElement: ApiSyncTaskElement, session: Session) {
        val remoteTag = taskElement.syncStateElement.remoteTag
        taskElement.apiDelete = when (taskElement.syncObjType) {
            SyncObjType.SCHED -> {
                // Recover the board timezone slot from the stored remoteTag
                val slot = doorState.timezoneSlotMap.parseRemoteTag(remoteTag)
                if (slot != null) {
                    doorState.timezoneSlotMap.removeSchedule(taskElement.objUnid)
                    TimeZoneDelete(slot)
                } else {
                    logger.warn(doorState.logPrefix +
                            "domain2ApiDelete: SCHED has no valid remoteTag: " + remoteTag)
                    null
                }
            }
            SyncObjType.DATA_FORMAT -> {
                val slot = doorState.dataFormatSlotMap.parseRemoteTag(remoteTag)
                if (slot != null) {
                    doorState.dataFormatSlotMap.removeFormat(taskElement.objUnid)
                    WGFormatDelete(slot)
                } else {
                    logger.warn(doorState.logPrefix +
                            "domain2ApiDelete: DATA_FORMAT has no valid remoteTag: " + remoteTag)
                    null
                }
            }
            SyncObjType.HOL_TYPE -> {
                // HOL_TYPE delete: recover typeId (slot) from remoteTag, remove from slot map
                val typeId = doorState.holTypeSlotMap.parseRemoteTag(remoteTag)
                if (typeId != null) {
                    doorState.holTypeSlotMap.removeHolType(taskElement.objUnid)
                    logger.info(doorState.logPrefix +
                            "domain2ApiDelete: HOL_TYPE removed slot " + typeId +
                            " for unid=" + taskElement.objUnid)
                } else {
                    logger.debug(doorState.logPrefix +
                            "domain2ApiDelete: HOL_TYPE has no valid remoteTag: " + remoteTag)
                }
                null  // No delete command for HOL_TYPE
            }
            SyncObjType.HOL -> {
                // HOL delete: recover all dates from remoteTag
                if (remoteTag == null) {
                    logger.debug(doorState.logPrefix + "domain2ApiDelete: HOL has no remoteTag")
                    null
                } else {
                    val parsed = parseHolidayRemoteTag(remoteTag)
                    if (parsed.isEmpty()) {
                        logger.warn(doorState.logPrefix +
                                "domain2ApiDelete: HOL has no valid dates in remoteTag: " + remoteTag)
                        null
                    } else {
                        // One HolidayDelete per distinct date
                        val uniqueDates = parsed.map { it.first }.distinct()
                        logger.info(doorState.logPrefix +
                                "domain2ApiDelete: HOL deleting " + uniqueDates.size +
                                " holiday dates for unid=" + taskElement.objUnid)
                        uniqueDates.map { HolidayDelete(it) }
                    }
                }
            }
            SyncObjType.BIO_SAMPLE_DATA -> {
                val bioDelete = PinRevocation.bioDeleteForRemoteTag(bioRemoteTagOf(taskElement.syncStateElement))
                if (bioDelete == null) {
                    logger.warn(doorState.logPrefix +
                            "domain2ApiDelete: BIO_SAMPLE_DATA has no usable remoteTag: " + remoteTag)
                }
                bioDelete
            }
            else -> null
        }
        if (taskElement.apiDelete == null) {
            logger.warn(doorState.logPrefix +
                    "domain2ApiDelete: TODO: " + taskElement.syncObjType +
                    " for remoteTag=" + remoteTag)
        }
    }

    /**
     * Apply a PRIV change to the sync tracker.
     *
     * If the priv is gone or no longer passes the tracker's filters, it is recorded as deleted.
     * Otherwise every Cred bound to the priv, directly, through its CredHolder, or through a
     * Role that includes the priv, has its primary sync_state rewound (objVersion=-1) so it is
     * pushed again, and the priv itself is recorded as updated.
     */
    private fun applyPrivChange(doorState: DoorState, session: Session, syncStateElement: SyncStateElement, resultObjRecursive: Any?) {
        DbFacade.beginTransactionIfNotActive(session)
        if (resultObjRecursive == null || !doorState.syncStateTracker.passesFilters(resultObjRecursive)) {
            doorState.syncStateTracker.execute(session,
                    SyncUpdateSpec.buildDelete(Priv::class.java, (syncStateElement.objUnid)))
            return
        }
        val priv = resultObjRecursive as Priv

        // Collect the unids of every Cred bound to the priv.
        val restrictedCreds = HashSet<Int>()
        // Roles that include the priv grant it too, so their bound creds are collected as well.
        @Suppress("UNCHECKED_CAST")
        val roles = (session.createCriteria(RolePrivBinding::class.java)
            .add(Restrictions.eq("priv", priv)).list() as List<RolePrivBinding>).mapNotNull { it.role }
        for (holder in listOf<Priv>(priv) + roles) {
            holder.credPrivBindings.forEach { binding -> binding.cred?.let { restrictedCreds.add(it.unid) } }
            holder.credHolderPrivBindings.forEach { binding -> binding.credHolder?.creds?.mapTo(restrictedCreds) { it.unid } }
        }
        var rewound = 0
        for (credUnid in restrictedCreds) {
            val credSync = doorState.syncStateTracker.getPrimarySyncStateElement(session, SyncObjType.CRED, credUnid) ?: continue
            // Already rewound
            if (credSync.objVersion == -1) continue
            credSync.objVersion = -1
            session.update(credSync)
            rewound++
        }
        if (rewound > 0) logger.info(doorState.logPrefix + "applyPrivChange: " + PrivRef(priv) + " changed; re-pushing the " + rewound + " credential(s) bound to it")

        // Record the Priv itself as updated
        doorState.syncStateTracker.execute(session,
                SyncUpdateSpec.buildUpdate(priv, null, null))
    }

}
