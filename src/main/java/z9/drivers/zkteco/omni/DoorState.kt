package z9.drivers.zkteco.omni

import java.io.Serializable
import java.util.Collections
import java.util.HashSet
import java.util.LinkedHashMap
import java.util.TimeZone
import org.joda.time.DateTimeZone
import z9.db.DbFacade
import z9.drivers.DriverBase
import z9.drivers.sync.SyncStateTracker
import z9.drivers.sync.SyncUpdateSpec
import z9.om.dev.types.Door
import z9.om.evt.EvtAccountRef
import z9.om.evt.EvtDevRef
import z9.om.evt.EvtPartitionRef
import z9.om.sync.SyncDestinationType
import z9.om.sync.SyncObjType

class DoorState(door: Door) : Serializable {
    val doorRef = EvtDevRef(door)
    val doorUnid = doorRef.unid
    val accountRef = if (door.account != null) EvtAccountRef(door.account) else null
    val accountUnid = if (door.account != null) door.account.unid else null
    val partitionRef = if (door.partition != null) EvtPartitionRef(door.partition) else null
    val logPrefix: String = DriverBase.logPrefix(door)

    val doorDisableEncryption =
        door.doorConfig.disableEncryption ?: ZkOmniDriver.doorDisableEncryptionDefault
    val defaultTimeZone = DbFacade.getTimeZone(door, DateTimeZone.getDefault().id)

    var syncStateTracker = SyncStateTracker(
        SyncDestinationType.DEV,
        doorRef.unid.toString(),
        accountUnid,
        ZkOmniDriver.syncStateTrackerDevPlatform,
        logPrefix
    )
    val domain2ZkOmni = Domain2ZkOmni(
        logPrefix, doorRef, TimeZone.getTimeZone(defaultTimeZone)
    )
    val timezoneSlotMap = TimezoneSlotMap(logPrefix)
    val holTypeSlotMap = HolTypeSlotMap(logPrefix)
    val credHolderTypeGroupMap = CredHolderTypeGroupMap(logPrefix)
    val dataFormatSlotMap = DataFormatSlotMap(logPrefix)

    var registryCode: String? = null
    var sessionId: String? = null
    var commandId: Int = 1
    var firmwareVersion: String? = null
    /** Device model for which the model-mismatch warning was last logged. */
    var lastWarnedDeviceModelMismatch: String? = null

    // Control command waiting to be sent to the device.
    @Volatile var pendingControlDeviceCommand: ControlDeviceCommand? = null

    // Firmware upgrade command state.
    @Volatile var pendingUpgradeCommand: UpgradeCommand? = null
    @Volatile var lastIssuedUpgradeCommand: UpgradeCommand? = null
    @Volatile var lastIssuedUpgradeVersionNumber: String? = null

    // Options read/write commands waiting to be sent to the device.
    @Volatile var pendingGetOptionsCommand: GetOptionsCommand? = null
    @Volatile var pendingSetOptionsCommand: SetOptionsCommand? = null

    // Buffered multi-card command strings awaiting dispatch.
    @Volatile var pendingMultiMCardCommands: String? = null

    // Buffered first-card command strings awaiting dispatch.
    @Volatile var pendingFirstCardCommands: String? = null

    // Whether a full user reconciliation has been requested.
    @Volatile var userReconcilePending: Boolean = false

    // Buffered reconciliation command strings awaiting dispatch.
    @Volatile var pendingReconcileCommands: String? = null

    // Tracks the PINs pushed to the device.
    var pushedPinsTracker: SyncStateTracker? = null

    // Ids of commands sent without tracking; created lazily by untrackedCommandIds().
    private var untrackedCommandIdSet: MutableSet<Int>? = null

    // Rejection count per synced object; the object is parked once
    // maxAttempts rejections have been noted for the same version.
    data class RejectionState(
        var attempts: Int = 0,
        var lastReturnValue: Int = 0,
        // Version the attempts were counted against; a new version
        // starts the count again.
        var objVersion: Int? = null,
        var parked: Boolean = false
    ) : Serializable {
        companion object { private const val serialVersionUID: Long = 1L }
    }
    // Created lazily by rejections().
    private var rejectionsByObj: MutableMap<Pair<SyncObjType, Int>, RejectionState>? = null

    // Time of the last ping, if any.
    var lastPing: Long? = null

    // Maps a command id to the SyncUpdateSpec it was sent for, so the
    // device's reply can be matched to it.
    val syncUpdateSpecsByCommandId: MutableMap<Int, SyncUpdateSpec> = LinkedHashMap()

    fun untrackedCommandIds(): MutableSet<Int> = synchronized(this) {
        untrackedCommandIdSet
            ?: Collections.synchronizedSet(HashSet<Int>()).also { untrackedCommandIdSet = it }
    }

    private fun rejections(): MutableMap<Pair<SyncObjType, Int>, RejectionState> = synchronized(this) {
        rejectionsByObj
            ?: LinkedHashMap<Pair<SyncObjType, Int>, RejectionState>().also { rejectionsByObj = it }
    }

    fun isParkedForRejection(objType: SyncObjType, objUnid: Int, objVersion: Int?): Boolean =
        synchronized(rejections()) {
            val state = rejections()[objType to objUnid] ?: return false
            return state.parked && state.objVersion == objVersion
        }

    /**
     * @return true if this rejection just transitioned the row into parked
     *   state.
     */
    fun noteRejection(objType: SyncObjType, objUnid: Int, objVersion: Int?, returnValue: Int, maxAttempts: Int): Boolean =
        synchronized(rejections()) {
            val state = rejections().getOrPut(objType to objUnid) { RejectionState() }
            // New version? Reset attempts + parked and start counting again.
            if (state.objVersion != objVersion) {
                state.attempts = 0
                state.parked = false
                state.objVersion = objVersion
            }
            state.attempts++
            state.lastReturnValue = returnValue
            if (!state.parked && state.attempts >= maxAttempts) {
                state.parked = true
                return true
            }
            return false
        }

    fun clearRejection(objType: SyncObjType, objUnid: Int) {
        synchronized(rejections()) {
            rejections().remove(objType to objUnid)
        }
    }

    fun clearAllRejections() = synchronized(rejections()) {
        rejections().clear()
    }

    companion object {
        private const val serialVersionUID: Long = 1L
    }
}
