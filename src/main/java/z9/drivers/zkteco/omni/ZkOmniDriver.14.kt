package z9.drivers.zkteco.omni

import io.javalin.http.Context
import net.jcip.annotations.GuardedBy
import org.hibernate.Session
import z9.db.DbFacade
import z9.db.EvtBuilder
import z9.drivers.DriverBase
import z9.drivers.SkipDomainObjectException
import z9.drivers.apisync.ApiSyncTaskElement
import z9.drivers.sync.SyncUpdateSpec
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.om.cred.Cred
import z9.om.cred.bio.BioSampleData
import z9.om.credholder.CredHolder
import z9.om.dev.Dev
import z9.om.dev.types.Door
import z9.om.evt.EvtCode
import z9.om.evt.EvtDevRef
import z9.om.sched.Sched
import z9.om.sync.SyncObjType
import z9.om.sync.SyncStateElement

@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
class ZkOmniDriver : DriverBase() {
    companion object {

        /**
         * Enable multi-card user support: a device PIN then identifies a [CredHolder] and all of its creds,
         * rather than a single [Cred].
         */
        private var MULTI_CARD_USER_MODE_ENABLED = true
    }

    private fun addBioDeletesForInvalidCred(
        doorState: DoorState,
        session: Session,
        cred: Cred,
        taskElements: MutableList<ApiSyncTaskElement>
    ) {
        if (doorState.domain2ZkOmni.getCredValidity(cred)) return

        for (bioSampleData in cred.bioSamples.mapNotNull { it.data }) {
            val syncStateElement = doorState.syncStateTracker.getPrimarySyncStateElement(
                session,
                SyncObjType.BIO_SAMPLE_DATA,
                bioSampleData.unid
            ) ?: continue

            // If another live BioSampleData still maps to this device row, the row stays and no delete is queued.
            if (settleBioDeleteSharingDeviceRow(doorState, session, syncStateElement)) {
                continue
            }

            val apiSyncTaskElement = ApiSyncTaskElement(
                syncStateElement = syncStateElement,
                objType = SyncObjType.BIO_SAMPLE_DATA,
                objClass = BioSampleData::class.java,
                objUnid = syncStateElement.objUnid,
                objBuilder = null,
                apiUpdate = SyncUpdateSpec.buildDelete(BioSampleData::class.java, syncStateElement.objUnid)
            )
            domain2ApiDelete(doorState, apiSyncTaskElement, session)
            if (apiSyncTaskElement.apiDelete != null) {
                logger.info(doorState.logPrefix + "addBioDeletesForInvalidCred: credential ${cred.unid} is disabled or expired; deleting biometric ${bioRemoteTagOf(syncStateElement)} from the device")
                taskElements.add(apiSyncTaskElement)
            }
        }
    }

    /**
     * Another live [BioSampleData] of the same PIN that passes this door's filters and maps to [element]'s
     * device row, or null if there is none.
     */
    private fun liveBioSharingDeviceRow(
        doorState: DoorState,
        session: Session,
        element: SyncStateElement
    ): BioSampleData? {
        val remoteTag = bioRemoteTagOf(element) ?: return null
        // The device row's PIN identifies the credential (or, in multi-card mode, the holder) it belongs to.
        val pin = PinRevocation.pinOfBioRemoteTag(remoteTag) ?: return null
        val holderCreds = if (MULTI_CARD_USER_MODE_ENABLED) {
            session.get(CredHolder::class.java, pin)?.creds ?: emptySet()
        } else {
            listOfNotNull(session.get(Cred::class.java, pin))
        }
        return holderCreds
            .asSequence()
            .flatMap { it.bioSamples.asSequence() }
            .mapNotNull { it.data }
            .firstOrNull { bioSampleData ->
                bioSampleData.unid != element.objUnid &&
                        doorState.syncStateTracker.passesFilters(bioSampleData) &&
                        !skipDueToFilter(doorState, bioSampleData) &&
                        !skipBioWithoutDeviceAccess(doorState, bioSampleData) &&
                        buildBioSampleDataRemoteTag(bioSampleData) == remoteTag
            }
    }

    /**
     * When another live [BioSampleData] still maps to [element]'s device row, drops the tracking record of
     * [element] without deleting the row from the device.
     *
     * @return true when the queued delete must not proceed.
     */
    private fun settleBioDeleteSharingDeviceRow(
        doorState: DoorState,
        session: Session,
        element: SyncStateElement
    ): Boolean {
        element.unid ?: return false
        val live = liveBioSharingDeviceRow(doorState, session, element) ?: return false

        logger.info(
            doorState.logPrefix + "settleBioDeleteSharingDeviceRow: BioSampleData ${element.objUnid} is coming" +
                    " off this door, but its device row ${bioRemoteTagOf(element)} holds BioSampleData ${live.unid}, which stays;" +
                    " leaving the row on the device"
        )
        // Only the tracking record goes; the device row is left in place.
        DbFacade.beginTransactionIfNotActive(session)
        doorState.syncStateTracker.execute(
            session,
            SyncUpdateSpec.buildDelete(BioSampleData::class.java, element.objUnid)
        )
        return true
    }

    /**
     * Handles a device's reply to a table-data query. Only the 'user' table is processed: PINs this driver
     * pushed that the door no longer authorizes are queued for deletion from the device.
     */
    private fun doHandlePostQueryData_TableData(
        ctx: Context,
        session: Session,
        doorState: DoorState,
        logPrefix: String,
        tableName: String
    ) {
        val body = ctx.body()
        if (tableName != "user") {
            logger.warn(logPrefix + "doHandlePostQueryData_TableData: table $tableName was not queried by this driver; ignoring ${body.length} bytes")
            ctx.status(200).result("OK")
            return
        }

        val deviceRows = PinRevocation.parseDeviceUserRows(body)
        val pushedPins = pushedPinsTracker(doorState, session)
        val pinsToRemove = PinRevocation.pinsToRemove(
            deviceRows = deviceRows,
            pushedByThisDriver = { pushedPins.getSyncStateElement_MatchingDeviceIdentity(session, it) != null },
            stillAuthorized = { doorState.domain2ZkOmni.getPinForDoor(session, it) != null }
        )
        logger.info("${logPrefix}doHandlePostQueryData_TableData: package ${ctx.queryParam("packidx")}/${ctx.queryParam("packcnt")} holds ${deviceRows.size} device user(s); removing the ${pinsToRemove.size} this driver pushed that the door no longer authorizes: $pinsToRemove")

        if (pinsToRemove.isNotEmpty()) {
            val commandBuilder = CommandBuilder(doorState.commandId, logPrefix)
            for (pin in pinsToRemove) {
                PinRevocation.deleteUser(
                    commandBuilder,
                    pin,
                    MULTI_CARD_USER_MODE_ENABLED,
                    PinRevocation.untrackedBioDeletes(pin)
                )
            }
            for (command in commandBuilder.commands) {
                doorState.untrackedCommandIds().add(command.commandId)
            }

            // Appended to the delete commands already waiting for reconciliation.
            doorState.pendingReconcileCommands = (doorState.pendingReconcileCommands ?: "") + commandBuilder.build()
            doorState.commandId = commandBuilder.commandId
        }

        ctx.status(200).result("user=${deviceRows.size}")
    }

    /**
     * Last `DeviceType` reported per serial number, so a door repeatedly asking for the same unsupported mode
     * is reported only once.
     */
    @GuardedBy("unsupportedModeReported")
    private val unsupportedModeReported: MutableMap<String, String> = mutableMapOf()

    /**
     * `DeviceType` of the access-control push protocol, the only mode this driver implements.
     */
    private val DEVICE_TYPE_ACC = "ACC"

    private fun reportUnsupportedProtocolMode(
        session: Session,
        door: Door?,
        logPrefix: String,
        serialNumber: String,
        deviceType: String,
        pushVer: String?,
        context: String
    ) {
        synchronized(unsupportedModeReported) {
            if (unsupportedModeReported[serialNumber] == deviceType) return

            unsupportedModeReported[serialNumber] = deviceType
        }
        logger.warn("$logPrefix$context: SN=$serialNumber asked for DeviceType=$deviceType pushver=$pushVer, but this driver only implements the access-control push protocol (DeviceType=$DEVICE_TYPE_ACC); refusing the session")

        if (door == null) return

        try {
            dbFacade.saveEvt(
                logPrefix, session, EvtBuilder(EvtCode.EXTERNAL).evtDevRef(EvtDevRef(door as Dev))
                    .data("Omni device requested unsupported protocol mode DeviceType=$deviceType${if (pushVer == null) "" else " pushver=$pushVer"}; this driver requires DeviceType=$DEVICE_TYPE_ACC. The device will not sync until it completes the access-control handshake.")
            )
        } catch (e: Exception) {
            logger.warn(logPrefix + "reportUnsupportedProtocolMode: could not save the Evt: $e", e)
        }
    }

    /**
     * Consecutive rejections of the same object before it is parked.
     */
    private val MAX_REJECTED_ATTEMPTS = 2

    private fun zkOmniReturnCodeText(returnValue: Int): String = when (returnValue) {
        -30 -> "return=$returnValue (biometric data rejected)"
        -1004 -> "return=$returnValue (record rejected: malformed, or references a row the device does not have)"
        -629 -> "return=$returnValue (incorrect table name)"
        else -> "return=$returnValue"
    }

    /**
     * Raises an EXTERNAL Evt for an object the device kept rejecting and that will not be re-sent.
     *
     * Best effort: a failure is logged and never propagates.
     */
    private fun raiseRejectionParkedEvt(
        session: Session,
        door: Door,
        doorState: DoorState,
        logPrefix: String,
        spec: SyncUpdateSpec,
        returnValue: Int
    ) {
        try {
            dbFacade.saveEvt(
                logPrefix, session, EvtBuilder(EvtCode.EXTERNAL).evtDevRef(EvtDevRef(door as Dev))
                    .data(
                        "Omni device rejected ${spec.objType} ${spec.objUnid} with ${zkOmniReturnCodeText(returnValue)} " +
                                "after $MAX_REJECTED_ATTEMPTS attempts; it will not be re-sent until it changes or the door is resynced"
                    )
            )
        } catch (e: Exception) {
            logger.warn(logPrefix + "raiseRejectionParkedEvt: could not save the Evt: $e", e)
        }
    }

    /**
     * Returns the device timezone slot for a [sched] that has not been pushed yet: the slot already recorded
     * in its sync state, or else the next free slot, which is recorded with a placeholder version.
     * Throws [SkipDomainObjectException] when no slot is left.
     */
    private fun resolveSlotForUnpushedSched(doorState: DoorState, sched: Sched, session: Session): Int {
        val map = doorState.timezoneSlotMap

        // Reuse a slot already recorded for this sched.
        val existing = map.parseRemoteTag(
            doorState.syncStateTracker
                .getSyncStateElement_MatchingObjUnid(session, SyncObjType.SCHED, sched.unid)
                ?.remoteTag
        )
        if (existing != null) {
            map.assignSlot(existing, sched.unid)
            return existing
        }

        val slot = try {
            map.assignNextSlot(sched.unid)
        } catch (e: MaxTimezoneSlotException) {
            logger.warn(doorState.logPrefix + "resolveSlotForUnpushedSched: ${e.message}")
            throw SkipDomainObjectException(e.message ?: "Max timezone slots exceeded")
        }

        logger.info(doorState.logPrefix + "resolveSlotForUnpushedSched: sched ${sched.unid}" +
                " has no device timezone record yet; claiming slot $slot for it so the" +
                " credential is denied rather than granted 24/7, and is corrected in place" +
                " once the schedule syncs")

        doorState.syncStateTracker.execute(
            session, SyncUpdateSpec.buildUpdate<Sched>(
                SyncObjType.SCHED,
                sched.unid,
                null,
                SCHED_PLACEHOLDER_OBJ_VERSION,
                doorState.timezoneSlotMap.createRemoteTag(slot),
                null
            )
        )
        return slot
    }
}
