package z9.drivers.zkteco.omni

import io.javalin.http.Context
import org.hibernate.Session
import org.hibernate.criterion.Restrictions
import z9.db.DbFacade
import z9.drivers.DriverBase
import z9.drivers.apisync.DriverManagedStateDistributor
import z9.drivers.diagnostics.HealthCheckHandler
import z9.drivers.zkteco.omni.om.CommaSeparatedFormDataDeserializer
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.om.ObjPropertyAuto
import z9.om.dev.Dev
import z9.om.dev.DevMod
import z9.om.dev.DevPlatform
import z9.om.dev.DevType
import z9.om.dev.types.Door
import z9.om.evt.EvtDevRef
import z9.webserver.ServiceUnavailableException
import z9.xml.DoorRef

@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
class ZkOmniDriver : DriverBase() {
    private lateinit var doorStatesBackingStore: DoorStatesBackingStore
    private lateinit var driverManagedStateDistributor: DriverManagedStateDistributor
    private lateinit var healthCheckHandler: HealthCheckHandler
    private val DEVICE_TYPE_ACC: String
    companion object {
        private val PLATFORM: DevPlatform = DevPlatform.ZK_OMNI
    }
    private fun addDoorStates() {
        if (logger.isTraceEnabled) {
            logger.trace("addDoorStates")
        }
        val session: Session = dbFacade.openSession()
        try {
            DbFacade.beginTransactionIfNotActive(session)
            var totalCount = 0
            var addedCount = 0
            var exceptionCount = 0
            val criteria = session.createCriteria(Door::class.java)
                .add(Restrictions.eq(ObjPropertyAuto.Door.devPlatform.propertyName, PLATFORM))
                .add(Restrictions.eq(ObjPropertyAuto.Door.enabled.propertyName, true))
            criteria.list().forEach { obj: Any? ->
                val door: Door = obj as Door
                try {
                    if (servicedByThisDriver(door)) {
                        totalCount += 1
                        if (addDoorState(door, session)) {
                            addedCount += 1
                        }
                    }
                } catch (e: Exception) {
                    logger.warn(logPrefix(door) + "addDoorState failed for " + DoorRef(door) + ": " + e, e)
                    exceptionCount += 1
                }
            }
            DbFacade.flushAndCommit(session)
            logger.info("addDoorStates: added " + addedCount + " DoorStates")
            if (exceptionCount > 0) {
                logger.warn("addDoorStates: failed to add " + exceptionCount + " DoorStates")
            }
        } finally {
            dbFacade.closeSession(session)
        }
    }
    private fun servicedByThisDriver(dev: Dev): Boolean {
        return dev.devMod == DevMod.IO_CONTROLLER_ZK_OMNI_API_PLACEHOLDER ||
                dev.devMod == DevMod.DOOR_ZK_OMNI ||
                dev.devMod == DevMod.DOOR_ZK_OMNI_AC20 ||
                dev.devMod == DevMod.DOOR_ZK_OMNI_AC30
    }
    private fun  addDoorState(door: Door, session: Session): Boolean {
        val doorUnid = door.unid
        val doorRef = EvtDevRef(door)
        val operation = "addDoorState"
        if (!driverManagedStateDistributor.claim(doorRef, operation)) {
            logger.warn("addDoorState: Unable to claim DoorState for " + doorRef)
            return false
        }
        try {
            if (doorStatesBackingStore.contains(doorUnid)) {
                if (logger.isTraceEnabled) {
                    logger.trace("addDoorState: already added: " + DoorRef(door))
                }
                return false
            }
            logger.info("addDoorState: adding: " + DoorRef(door))
            // create DoorState and stash it in DoorStatesBackingStore
            val doorState = DoorState(door)
            doorState.syncStateTracker.open(session)
            setInitialGetOptionsCommand(doorState)
            doorStatesBackingStore.put(doorState)
            return true
        } finally {
            driverManagedStateDistributor.release(doorRef, operation)
        }
    }
    private fun setInitialGetOptionsCommand(doorState: DoorState) {
        val command = GetOptionsCommand(
            timeoutMillis = 0,
            optionsItems = "FirmVer,~SerialNumber,MachineTZ,DaylightSavingTimeOn,DLSTMode,DateFmtFunOn,Door1InTimeAPB,Door1MultiCardOpenDoor,Door1FirstCardOpenDoor"
        )
        doorState.pendingGetOptionsCommand = command
        doorState.pendingSetOptionsCommand = null
    }
    private fun handleGetHealthCheck(ctx: Context) {
        ctx.status(healthCheckHandler.handleGetHealthCheck(logger))
    }
    private fun handleGetCData(ctx: Context) {
        val serialNumber = ctx.queryParam("SN")
        val options = ctx.queryParam("options")
        val table = ctx.queryParam("table")
        val dataTableName = ctx.queryParam("tablename")
        if (serialNumber == null) {
            ctx.status(400).result("Missing SN parameter")
            return
        }
        val session = dbFacade.openSession()
        var claimedDoorRef: EvtDevRef? = null
        val operation = "handleGetCData"
        try {
            var logPrefix = ""
            val door = DbFacade.findDevByExternalId(session, serialNumber, PLATFORM, DevType.DOOR) as Door?
            if (door != null) {
                logPrefix = logPrefix(door)
            }
            val doorRef = if (door != null) EvtDevRef(door) else null
            if (doorRef != null) {
                if (!driverManagedStateDistributor.claim(doorRef, operation)) {
                    logger.warn(logPrefix + "handleGetCData: Unable to claim DoorState for " + doorRef)
                    throw ServiceUnavailableException("handleGetCData: Unable to claim DoorState for " + doorRef)
                }
            }
            claimedDoorRef = doorRef
            val doorState: DoorState? = if (door != null) {
                findDoorStateByUnid(door.unid)
            } else {
                null
            }
            if (door == null) {
                logger.info(logPrefix + "handleGetCData: Door not found with externalId=" + serialNumber)
            } else if (doorState == null) {
                logger.warn(logPrefix + "handleGetCData: DoorState not found for " + doorRef + " with externalId=" + serialNumber)
            } else {
                logPrefix = doorState.logPrefix
                logger.info(logPrefix + "handleGetCData")
            }
            if (table != null) {
                doHandleGetTableRequest(ctx, session, door, doorState, logPrefix, table, dataTableName)
                return
            } else if (options == "all") {
                // Validate protocol mode
                val deviceType = ctx.queryParam("DeviceType")
                if (deviceType != null && deviceType != DEVICE_TYPE_ACC) {
                    reportUnsupportedProtocolMode(session, door, logPrefix, serialNumber, deviceType, 
                        ctx.queryParam("pushver"), "handleGetCData")
                    ctx.status(400).result("registry=error\nError=Unsupported protocol mode")
                    DbFacade.flushAndCommitIfTransactionActive(session)
                    return
                }
                doHandleInitializationRequest(ctx, session, door, doorState, logPrefix, serialNumber)
            } else {
                ctx.status(400).result("Invalid options parameter")
            }
            if (doorState != null) {
                doorStatesBackingStore.update(doorState)
            }
            DbFacade.flushAndCommitIfTransactionActive(session)
        } finally {
            if (claimedDoorRef != null) {
                driverManagedStateDistributor.release(claimedDoorRef, operation)
            }
            dbFacade.closeSession(session)
        }
    }
    /**
     * POST cdata requests are used by the device to upload data "tables". They should have at
     * least these 3 query parameters:
     *  - SN:        the device's serial number.
     *  - table:     the data type.
     *  - tablename: human-readable name of the data type.
     */
    private fun handlePostCData(ctx: Context) {
        val serialNumber = ctx.queryParam("SN")
        val options = ctx.queryParam("options")
        val table = ctx.queryParam("table")
        val dataTableName = ctx.queryParam("tablename")
        if (serialNumber == null) {
            ctx.status(400).result("Missing SN parameter")
            return
        }

        val session = dbFacade.openSession()
        var claimedDoorRef: EvtDevRef? = null
        val operation = "handlePostCData"
        try{
            var logPrefix = ""
            val door = DbFacade.findDevByExternalId(session, serialNumber, PLATFORM, DevType.DOOR) as Door?
            if (door != null) {
                logPrefix = logPrefix(door)
            }
            val doorRef = if (door != null) EvtDevRef(door) else null
            if (doorRef != null) {
                if (!driverManagedStateDistributor.claim(doorRef, operation)) {
                    logger.warn(logPrefix + "handleGetCData: Unable to claim DoorState for " + doorRef)
                    throw ServiceUnavailableException("handleGetCData: Unable to claim DoorState for " + doorRef)
                }
            }
            claimedDoorRef = doorRef
            if (door == null) {
                logger.info(logPrefix + "handleCData: Door not found with externalId=" + serialNumber)
                ctx.status(503).result("Device not available")
                return
            }
            val doorState = findDoorStateByUnid(door.unid)
            if (doorState == null) {
                logger.warn(logPrefix + "handleCData: DoorState not found for " + doorRef + " with externalId=" + serialNumber)
                ctx.status(503).result("Device not available")
                return
            }
            logPrefix = doorState.logPrefix
            logger.info(logPrefix + "handleCData: " + DoorRef(door))
            if (table != null) {
                doHandlePostTableRequest(ctx, session, door, doorState, logPrefix, table, dataTableName)
                doorStatesBackingStore.update(doorState)
                DbFacade.flushAndCommitIfTransactionActive(session)
            } else {
                ctx.status(400).result("No table specified for POST cdata: $options")
            }
        } finally {
            if (claimedDoorRef != null) {
                driverManagedStateDistributor.release(claimedDoorRef, operation)
            }
            dbFacade.closeSession(session)
        }
    }
    private fun handlePostRegistry(ctx: Context) {
        // The SN parameter is required to identify the device
        val serialNumber = ctx.queryParam("SN")
        val deserializer = CommaSeparatedFormDataDeserializer()
        val properties = try {
            deserializer.deserialize(ctx.body())
        } catch (e: Exception) {
            logger.warn("handlePostRegistry: serialNumber=$serialNumber: Unable to deserialize form data: " + e, e)
            ctx.status(400).result("registry=error\nError=Unable to deserialize form data")
            return
        }
        val deviceName = properties["~DeviceName"]
        val firmwareVersion = properties["FirmVer"]
        if (serialNumber.isNullOrBlank() || deviceName.isNullOrBlank()) {
            if (serialNumber.isNullOrBlank()) {
                logger.warn("handlePostRegistry: Missing SN parameter")
            }
            if (deviceName.isNullOrBlank()) {
                logger.warn("handlePostRegistry: Missing DeviceName parameter")
            }
            logger.warn("handlePostRegistry: Missing one or more required parameters")
            ctx.status(400).result("registry=error\nError=Missing required parameters")
            return
        }
        // Try to find the Door identified by the SN parameter
        val session = dbFacade.openSession()
        var claimedDoorRef: EvtDevRef? = null
        val operation = "handlePostRegistry"
        try {
            var logPrefix = ""
            val door = DbFacade.findDevByExternalId(session, serialNumber, PLATFORM, DevType.DOOR) as Door?
            if (door != null) {
                logPrefix = logPrefix(door)
            }
            val doorRef = if (door != null) EvtDevRef(door) else null
            if (doorRef != null) {
                if (!driverManagedStateDistributor.claim(doorRef, operation)) {
                    logger.warn(logPrefix + "handleGetCData: Unable to claim DoorState for " + doorRef)
                    throw ServiceUnavailableException("handleGetCData: Unable to claim DoorState for " + doorRef)
                }
            }
            claimedDoorRef = doorRef
            if (door == null) {
                logger.info(logPrefix + "handlePostRegistry: Door not found with externalId=" + serialNumber)
                handleUnknownDoor(serialNumber, session, logPrefix)
                ctx.status(400).result("registry=error\nError=Device not found")
                DbFacade.flushAndCommitIfTransactionActive(session)
                return
            }
            val doorState = findDoorStateByUnid(door.unid)
            if (doorState == null) {
                logger.warn(logPrefix + "handlePostRegistry: DoorState not found for " + doorRef + " with externalId=" + serialNumber)
                ctx.status(503).result("registry=error\nError=Device not available")
                DbFacade.flushAndCommitIfTransactionActive(session)
                return
            }
            logPrefix = doorState.logPrefix
            logger.info(logPrefix + "handlePostRegistry: " + DoorRef(door))
            doHandlePostRegistry(ctx, session, door, doorState, logPrefix, deviceName, firmwareVersion)
            doorStatesBackingStore.update(doorState)
            DbFacade.flushAndCommitIfTransactionActive(session)
        } finally {
            if (claimedDoorRef != null) {
                driverManagedStateDistributor.release(claimedDoorRef, operation)
            }
            dbFacade.closeSession(session)
        }
    }
}
