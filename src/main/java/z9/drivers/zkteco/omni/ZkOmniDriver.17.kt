package z9.drivers.zkteco.omni

import z9.config.WebServerConfig
import z9.config.ZkOmniDriverConfig
import z9.db.DbFacade
import z9.db.EvtBuilder
import z9.db.SessionHolder
import z9.drivers.DriverBase
import z9.drivers.RoundRobinScheduledExecutorService
import z9.drivers.diagnostics.HealthCheckHandler
import z9.drivers.sync.SyncStateTracker
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.om.dev.Dev
import z9.om.dev.DevPlatform
import z9.om.dev.actions.DoorMomentaryUnlockDevActionParams
import z9.om.dev.actions.SoftwareUpdateDevActionParams
import z9.om.dev.types.Controller
import z9.om.dev.types.Door
import z9.om.evt.EvtCode
import z9.om.evt.EvtDevRef
import z9.om.softwareupdate.SoftwareUpdate
import z9.om.sync.SyncDestinationType
import z9.om.sync.SyncObjType
import z9.platform.zkteco.omni.ZkOmniSoftwareUpdateFilenameParser
import z9.tools.Z9HealthCheck
import z9.xml.ControllerRef
import z9.xml.DevRef
import z9.xml.DoorRef

@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
class ZkOmniDriver : DriverBase() {
    private var executor: RoundRobinScheduledExecutorService? = null
    private val syncObjTypes: Array<SyncObjType>
    private lateinit var healthCheckHandler: HealthCheckHandler

    inner class ControllerResync_singleDevRunnable(private val controllerUnid: Int) : Runnable {
        override fun run() {
            if (stopping) {
                return
            }

            controllerResync_singleDev_correctThread(controllerUnid)
        }
    }

    // Entries are "date:holidayType" pairs separated by commas; malformed entries are skipped.
    private fun parseHolidayRemoteTag(remoteTag: String): List<Pair<Int, Int>> {
        return remoteTag.split(",").mapNotNull { entry ->
            val parts = entry.split(":")
            if (parts.size == 2) {
                val date = parts[0].toIntOrNull()
                val holidayType = parts[1].toIntOrNull()
                if (date != null && holidayType != null) Pair(date, holidayType) else null
            } else {
                null
            }
        }
    }

    private fun buildLinkedSyncObjSubTypes(syncObjType: SyncObjType): Set<SyncObjType> {
        val linkedSyncObjTypes = HashSet<SyncObjType>()
        if (syncObjType == SyncObjType.CRED) {
            linkedSyncObjTypes.add(SyncObjType.CRED_HOLDER)
        }
        return linkedSyncObjTypes
    }

    private fun buildSyncObjTypesWithLinked(syncObjTypes: Array<SyncObjType>): Set<SyncObjType> {
        val syncObjTypesWithLinked = HashSet<SyncObjType>()
        for (syncObjType in syncObjTypes) {
            syncObjTypesWithLinked.add(syncObjType)
            val linkedSyncObjTypes = buildLinkedSyncObjSubTypes(syncObjType)
            syncObjTypesWithLinked.addAll(linkedSyncObjTypes)
        }
        return syncObjTypesWithLinked
    }

    protected override fun controllerResync_singleDev(sessionHolder: SessionHolder, controller: Controller) {
        logger.info(logPrefix(controller) + "controllerResync_singleDev: " + ControllerRef(controller))
        if (!servicedByThisDriver(controller)) {
            throw IllegalArgumentException("Controller not serviced by this driver: " + ControllerRef(controller))
        }
        executor!!.submit(controller.unid, logPrefix(controller), ControllerResync_singleDevRunnable(controller.unid))
    }

    private fun controllerResync_singleDev_correctThread(controllerUnid: Int) {
        val session = dbFacade.openSession()
        try {
            DbFacade.beginTransactionIfNotActive(session)

            val controller: Controller? = session.get(Controller::class.java, controllerUnid)
            if (controller == null) {
                logger.warn("Controller not in database: unid=" + controllerUnid)
                return
            }
            if (!servicedByThisDriver(controller)) {
                throw IllegalArgumentException("Controller not serviced by this driver: " + ControllerRef(controller))
            }

            for (dev in controller.physicalChildren) {
                val devReloaded = session.load(Dev::class.java, dev.unid) as Dev
                if (!servicedByThisDriver(devReloaded)) {
                    logger.warn(logPrefix(controller) + "controllerResync_singleDev_correctThread: dev not serviced by this driver: " + DevRef(devReloaded))
                    continue
                }
                val logPrefix = logPrefix(dev)
                executor!!.submit(dev.unid, logPrefix, DoorResync_singleDevRunnable(EvtDevRef(dev), logPrefix))
            }

            dbFacade.saveEvt(logPrefix(controller), session, EvtBuilder(EvtCode.CONTROLLER_RESYNC).dev(controller))
            DbFacade.flushAndCommit(session)
        } finally {
            dbFacade.closeSession(session)
        }
    }

    protected override fun doorResync_singleDev(sessionHolder: SessionHolder, door: Door) {
        val logPrefix = logPrefix(door)
        logger.info(logPrefix + "doorResync_singleDev: " + DoorRef(door))

        if (!doorServicedByThisDriver(door)) {
            throw java.lang.IllegalArgumentException("Door not serviced by this driver: " + DoorRef(door))
        }

        executor!!.submit(door.unid, logPrefix, DoorResync_singleDevRunnable(EvtDevRef(door), logPrefix))
    }

    private fun doorResync_singleDev_correctThread(doorState: DoorState) {
        val doorUnid = doorState.doorUnid

        val session = dbFacade.openSession()
        try {
            DbFacade.beginTransactionIfNotActive(session)

            val door = session.load(Door::class.java, doorUnid) as Door
            DbFacade.clearSyncState(session, door)

            doorState.syncStateTracker = SyncStateTracker(
                    SyncDestinationType.DEV, doorState.doorRef.unid.toString(),
                    doorState.accountUnid, syncStateTrackerDevPlatform,
                    doorState.logPrefix)
            doorState.syncStateTracker.open(session)
            doorState.clearAllRejections()
            setInitialGetOptionsCommand(doorState)

            dbFacade.saveEvt(doorState.logPrefix, session, EvtBuilder(EvtCode.DOOR_RESYNC).dev(door))
            DbFacade.flushAndCommit(session)
        } finally {
            dbFacade.closeSession(session)
        }
    }

    protected override fun doorMomentaryUnlock_singleDev(sessionHolder: SessionHolder, door: Door, doorMomentaryUnlockDevActionParams: DoorMomentaryUnlockDevActionParams?) {
        val logPrefix = logPrefix(door)
        logger.info(logPrefix + "doorMomentaryUnlock_singleDev: " + DoorRef(door))

        if (!doorServicedByThisDriver(door)) {
            throw java.lang.IllegalArgumentException("Door not serviced by this driver: " + DoorRef(door))
        }

        executor!!.submit(door.unid, logPrefix, DoorMomentaryUnlockTask(EvtDevRef(door), logPrefix))
    }

    public override fun doorSoftwareUpdate_singleDev(sessionHolder: SessionHolder, door: Door, params: SoftwareUpdateDevActionParams) {
        val logPrefix = logPrefix(door)
        if (!doorServicedByThisDriver(door)) {
            throw java.lang.IllegalArgumentException("Door not serviced by this driver: " + DoorRef(door))
        }
        val softwareUpdate = params.softwareUpdate
            ?: throw java.lang.IllegalArgumentException("doorSoftwareUpdate_singleDev: SoftwareUpdateDevActionParams.softwareUpdate is null")
        logger.info(logPrefix + "doorSoftwareUpdate_singleDev: " + DoorRef(door) +
            " softwareUpdate.unid=" + softwareUpdate.unid +
            " filename=" + softwareUpdate.filename +
            " versionNumber=" + softwareUpdate.versionNumber)

        verifyDoorModelMatchesSoftwareUpdate(door, softwareUpdate, logPrefix)

        executor!!.submit(door.unid, logPrefix,
            DoorSoftwareUpdateTask(EvtDevRef(door), logPrefix, softwareUpdate.unid!!,
                softwareUpdate.filename!!, softwareUpdate.versionNumber, softwareUpdate.path,
                softwareUpdate.devPlatform, softwareUpdate.devType, softwareUpdate.devMod))
    }

    private fun verifyDoorModelMatchesSoftwareUpdate(door: Door, softwareUpdate: SoftwareUpdate, logPrefix: String) {
        // Fails when the door has no pinned model, the filename has no parsable model, or the two differ.
        val expectedModel = ZkOmniSoftwareUpdateFilenameParser.expectedDeviceNameForDevMod(door.devMod)
            ?: throw java.lang.IllegalArgumentException(
                logPrefix + "doorSoftwareUpdate_singleDev: door is not pinned to a specific Omni model " +
                "(devMod=" + door.devMod + "); cannot safely select firmware bundle. " +
                "Pin the door to DOOR_ZK_OMNI_AC20 or DOOR_ZK_OMNI_AC30 first.")
        val bundleModel = ZkOmniSoftwareUpdateFilenameParser.parseModel(softwareUpdate.filename ?: "")
            ?: throw java.lang.IllegalArgumentException(
                logPrefix + "doorSoftwareUpdate_singleDev: could not parse Omni model from filename '" +
                softwareUpdate.filename + "' (SoftwareUpdate unid=" + softwareUpdate.unid + ")")
        if (bundleModel != expectedModel) {
            throw java.lang.IllegalArgumentException(
                logPrefix + "doorSoftwareUpdate_singleDev: bundle model '" + bundleModel + "' (from filename '" +
                softwareUpdate.filename + "') does not match door model '" + expectedModel +
                "' (from devMod=" + door.devMod + ")")
        }
    }

    protected override fun doorReboot_singleDev(sessionHolder: SessionHolder, door: Door) {
        val logPrefix = logPrefix(door)
        logger.info(logPrefix + "doorReboot_singleDev: " + DoorRef(door))

        if (!doorServicedByThisDriver(door)) {
            throw java.lang.IllegalArgumentException("Door not serviced by this driver: " + DoorRef(door))
        }

        executor?.submit(door.unid, logPrefix, DoorReboot_singleDevRunnable(EvtDevRef(door), logPrefix))
    }

    private fun doorReboot_singleDev_correctThread(doorState: DoorState) {
        logger.info(doorState.logPrefix + "doorReboot_singleDev_correctThread")

        if (doorState.pendingControlDeviceCommand != null) {
            logger.warn(doorState.logPrefix + "doorReboot_singleDev_correctThread: pendingControlDeviceCommand already set to " + doorState.pendingControlDeviceCommand)
        }

        // reboot command:
        val controlDeviceCommand = ControlDeviceCommand(0, "03000000")
        doorState.pendingControlDeviceCommand = controlDeviceCommand
        logger.info(doorState.logPrefix + "doorReboot_singleDev_correctThread: setting pending command: " + controlDeviceCommand)
    }

    private fun doorServicedByThisDriver(door: Door): Boolean {
        return door.devPlatform == PLATFORM &&
                door.physicalParent != null &&
                door.physicalParent.devPlatform == PLATFORM
    }

    override fun healthCheck() {
        super.healthCheck()

        healthCheck(executor!!)

        if (!healthCheckHandler.handlingGetHealthCheck()) {
            val driverConfig = daemonGlobals.daemonConfig.zkOmniDriverConfig ?: ZkOmniDriverConfig()
            val config: WebServerConfig = driverConfig.webServerConfig
            val listenPort = if (config.listenPort != 0) config.listenPort else 7100
            val scheme = if (config.isUseHttps) "https" else "http"
            Z9HealthCheck.healthCheck(scheme + "://localhost:" + listenPort + "/iclock/health-check")
        }
    }

    companion object {
        private val PLATFORM = DevPlatform.ZK_OMNI
        private val syncStateTrackerDevPlatform = DevPlatform.ZK_OMNI
    }

}
