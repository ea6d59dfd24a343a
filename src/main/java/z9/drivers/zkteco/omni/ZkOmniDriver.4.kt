package z9.drivers.zkteco.omni

import io.javalin.http.Context
import java.io.File
import z9.db.DbFacade
import z9.drivers.DriverBase
import z9.drivers.apisync.DriverManagedStateDistributor
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.om.dev.DevPlatform
import z9.om.dev.DevType
import z9.om.dev.types.Door
import z9.om.evt.EvtDevRef
import z9.om.softwareupdate.SoftwareUpdate
import z9.webserver.ServiceUnavailableException
import z9.xml.DoorRef

@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
class ZkOmniDriver : DriverBase() {

	private lateinit var doorStatesBackingStore: DoorStatesBackingStore
	private lateinit var driverManagedStateDistributor: DriverManagedStateDistributor

	// ---------------------------------------------------------------------------------------------
	// Handlers
	// ---------------------------------------------------------------------------------------------

	// Serves the firmware file of a SoftwareUpdate to a door (query params SN and url=softwareUpdate-<unid>).
	// Only the update most recently issued to that door as an UPGRADE command is served.
	private fun handleGetFile(ctx: Context) {
		val serialNumber = ctx.queryParam("SN")
		val urlParam = ctx.queryParam("url")
		if (serialNumber.isNullOrBlank() || urlParam.isNullOrBlank()) {
			logger.warn("handleGetFile: missing SN or url query param: SN=$serialNumber url=$urlParam")
			ctx.status(400).result("Missing required parameters")
			return
		}
		// Strip the "softwareUpdate-" prefix and parse the rest as the SoftwareUpdate unid.
		if (!urlParam.startsWith("softwareUpdate-")) {
			logger.warn("handleGetFile: unexpected url shape (does not start with softwareUpdate-): $urlParam")
			ctx.status(400).result("Unrecognized url")
			return
		}
		val softwareUpdateUnid = urlParam.substring(15).toIntOrNull()
		if (softwareUpdateUnid == null) {
			logger.warn("handleGetFile: could not parse SoftwareUpdate unid from url=$urlParam")
			ctx.status(400).result("Unrecognized url")
			return
		}
		val session = dbFacade.openSession()
		try {
			val door = DbFacade.findDevByExternalId(session, serialNumber, DevPlatform.ZK_OMNI, DevType.DOOR) as Door?
			if (door == null) {
				logger.warn("handleGetFile: door not found for SN=$serialNumber")
				ctx.status(404).result("Device not found")
				return
			}

			val logPrefix: String = DriverBase.logPrefix(door)

			val doorState = findDoorStateByUnid(door.unid)
			if (doorState == null) {
				logger.warn("${logPrefix}handleGetFile: DoorState not found for SN=$serialNumber")
				ctx.status(503).result("Device not available")
				return
			}

			// The requested unid must match the door's most recently issued UPGRADE.
			val lastIssued = doorState.lastIssuedUpgradeCommand
			if (lastIssued == null || lastIssued.softwareUpdateUnid != softwareUpdateUnid) {
				logger.warn(
					"${logPrefix}handleGetFile: no recently-issued UPGRADE matches " +
						"softwareUpdateUnid=$softwareUpdateUnid (lastIssued=${lastIssued?.softwareUpdateUnid}). " +
						"Refusing to serve firmware to avoid cross-door leakage."
				)
				ctx.status(404).result("No matching pending upgrade")
				return
			}

			val softwareUpdate: SoftwareUpdate? = session.get(SoftwareUpdate::class.java, softwareUpdateUnid)
			if (softwareUpdate == null) {
				logger.warn("${logPrefix}handleGetFile: SoftwareUpdate $softwareUpdateUnid not found in DB")
				ctx.status(404).result("SoftwareUpdate not found")
				return
			}

			// Resolve the on-disk file.
			val folderRoot = daemonGlobals!!.daemonConfig.softwareUpdateConfig?.softwareUpdatePath ?: "swupdates"
			val pathPart = if (softwareUpdate.path.isNullOrBlank()) {
				SoftwareUpdate.getDefaultPath(softwareUpdate)
			} else {
				softwareUpdate.path
			}
			val file = File(File(folderRoot, pathPart), softwareUpdate.filename)
			if (!file.isFile) {
				logger.warn("${logPrefix}handleGetFile: file not on disk: ${file.absolutePath}")
				ctx.status(404).result("File not on disk")
				return
			}

			// Stream the bytes verbatim as the response body.
			logger.info("${logPrefix}handleGetFile: streaming ${file.length()} bytes from ${file.absolutePath} to SN=$serialNumber")
			ctx.contentType("application/octet-stream")
			ctx.header("Content-Length", file.length().toString())
			val out = ctx.outputStream()
			file.inputStream().use { input -> input.copyTo(out) }
			out.flush()
		} finally {
			dbFacade.closeSession(session)
		}
	}

	// Handles a push from the door, identified by its SN query param.
	private fun handlePush(ctx: Context) {
		val serialNumber = ctx.queryParam("SN")
		if (serialNumber.isNullOrBlank()) {
			logger.warn("handlePush: Missing SN parameter")
			ctx.status(400).result("registry=error\nError=Missing required parameters")
			return
		}

		val session = dbFacade.openSession()

		val operation = "handlePush"
		var logPrefix = ""
		var door: Door? = null
		var claimedDoorRef: EvtDevRef? = null
		try {
			door = DbFacade.findDevByExternalId(session, serialNumber, DevPlatform.ZK_OMNI, DevType.DOOR) as Door?
			if (door != null) {
				logPrefix = DriverBase.logPrefix(door)
			}
			val doorRef = door?.let { EvtDevRef(it) }

			// Claim the doorRef in the DriverManagedStateDistributor
			if (doorRef != null) {
				val claimSuccess = driverManagedStateDistributor.claim(doorRef, operation)
				if (!claimSuccess) {
					logger.warn("${logPrefix}handlePush: Unable to claim DoorState for $doorRef")
					throw ServiceUnavailableException("handlePush: Unable to claim DoorState for $doorRef")
				}
			}
			claimedDoorRef = doorRef

			if (door == null) {
				logger.info("${logPrefix}handlePush: Door not found with externalId=$serialNumber")
				handleUnknownDoor(serialNumber, session, logPrefix)
				ctx.status(400).result("registry=error\nError=Device not found")
				DbFacade.flushAndCommitIfTransactionActive(session)
				return
			}

			val doorState: DoorState? = findDoorStateByUnid(door.unid)
			if (doorState == null) {
				logger.warn("${logPrefix}handlePush: DoorState not found for $doorRef with externalId=$serialNumber")
				ctx.status(503).result("registry=error\nError=Device not available")
				DbFacade.flushAndCommitIfTransactionActive(session)
				return
			}

			// Switch logPrefix to the DoorState's
			logPrefix = doorState.logPrefix

			logger.info("${logPrefix}handlePush: ${DoorRef(door)}")

			this.doHandlePush(ctx, session, door, doorState, logPrefix)

			// Commit DoorState and related changes to DB and the DoorStatesBackingStore
			// TODO: This is the pattern but it feels too heavyweight. Evaluate making them event-triggered.
			doorStatesBackingStore.update(doorState)

			DbFacade.flushAndCommitIfTransactionActive(session)
		} finally {
			if (claimedDoorRef != null) {	// Release DoorState claim once done
				driverManagedStateDistributor.release(claimedDoorRef, operation)
			}
			dbFacade.closeSession(session)
		}
	}

	// Handles a ping from the door, identified by its SN query param.
	private fun handleGetPing(ctx: Context) {
		val serialNumber = ctx.queryParam("SN")
		if (serialNumber.isNullOrBlank()) {
			logger.warn("handleGetPing: Missing SN parameter")
			ctx.status(400).result("registry=error\nError=Missing required parameters")
			return
		}
		val session = dbFacade.openSession()
		val operation = "handleGetPing"
		var door: Door? = null
		var logPrefix = ""
		var claimedDoorRef: EvtDevRef? = null
		try {
			door = DbFacade.findDevByExternalId(session, serialNumber, DevPlatform.ZK_OMNI, DevType.DOOR) as Door?
			if (door != null) {
				logPrefix = DriverBase.logPrefix(door)
			}
			val doorRef = door?.let { EvtDevRef(it) }

			// Claim the doorRef in the DriverManagedStateDistributor
			if (doorRef != null) {
				val claimSuccess = driverManagedStateDistributor.claim(doorRef, operation)
				if (!claimSuccess) {
					logger.warn("${logPrefix}handleGetPing: Unable to claim DoorState for $doorRef")
					throw ServiceUnavailableException("handleGetPing: Unable to claim DoorState for $doorRef")
				}
			}
			claimedDoorRef = doorRef

			if (door == null) {
				logger.info("${logPrefix}handleGetPing: Door not found with externalId=$serialNumber")
				ctx.status(400).result("registry=error\nError=Device not found")
				return
			}

			val doorState: DoorState? = findDoorStateByUnid(door.unid)
			if (doorState == null) {
				logger.warn("${logPrefix}handleGetPing: DoorState not found for $doorRef with externalId=$serialNumber")
				ctx.status(503).result("registry=error\nError=Device not available")
				return
			}
			// Switch logPrefix to the DoorState's
			logPrefix = doorState.logPrefix

			this.doHandleGetPing(ctx, session, door, doorState, logPrefix)

			// Commit DoorState and related Events to DB and the DoorStatesBackingStore
			// TODO: This is the pattern but it feels too heavyweight. Evaluate making them event-triggered.
			doorStatesBackingStore.update(doorState)

			DbFacade.flushAndCommitIfTransactionActive(session)
		} finally {
			if (claimedDoorRef != null) {	// Release DoorState claim once done
				driverManagedStateDistributor.release(claimedDoorRef, operation)
			}
			dbFacade.closeSession(session)
		}
	}

	// Handles a getrequest poll from the door, identified by its SN query param.
	private fun handleGetRequest(ctx: Context) {
		val serialNumber = ctx.queryParam("SN")
		if (serialNumber.isNullOrBlank()) {
			logger.warn("handleGetRequest: Missing SN parameter")
			ctx.status(400).result("registry=error\nError=Missing required parameters")
			return
		}
		if (logger.isDebugEnabled) {
			logger.debug("handleGetRequest: serialNumber=$serialNumber")
		}

		val session = dbFacade.openSession()

		val operation = "handleGetRequest"
		var logPrefix = ""
		var door: Door? = null
		var claimedDoorRef: EvtDevRef? = null
		try {
			door = DbFacade.findDevByExternalId(session, serialNumber, DevPlatform.ZK_OMNI, DevType.DOOR) as Door?
			if (door != null) {
				logPrefix = DriverBase.logPrefix(door)
			}
			val doorRef = door?.let { EvtDevRef(it) }

			// Claim the doorRef in the DriverManagedStateDistributor
			if (doorRef != null) {
				val claimSuccess = driverManagedStateDistributor.claim(doorRef, operation)
				if (!claimSuccess) {
					logger.warn("${logPrefix}handleGetRequest: Unable to claim DoorState for $doorRef")
					throw ServiceUnavailableException("handleGetRequest: Unable to claim DoorState for $doorRef")
				}
			}
			claimedDoorRef = doorRef

			if (door == null) {
				this.handleUnknownDoor(serialNumber, session, logPrefix)
				ctx.status(400).result("registry=error\nError=Device not found")
				DbFacade.flushAndCommitIfTransactionActive(session)
				return
			}

			val doorState: DoorState? = findDoorStateByUnid(door.unid)
			if (doorState == null) {
				logger.warn("${logPrefix}handleGetRequest: DoorState not found for $doorRef with externalId=$serialNumber")
				this.handleUnknownDoor(serialNumber, session, logPrefix)
				ctx.status(503).result("registry=error\nError=Device not available")
				DbFacade.flushAndCommitIfTransactionActive(session)
				return
			}
			// Switch logPrefix to the DoorState's
			logPrefix = doorState.logPrefix

			if (doorState.registryCode == null) {
				// No registryCode on the DoorState yet: report the door online
				if (logger.isDebugEnabled) {
					logger.debug("${logPrefix}handleGetRequest: DoorState.registryCode is null")
				}
				reportOnline(doorState, session)
			}

			this.doHandleGetRequest(ctx, session, door, doorState, logPrefix)

			// Commit DoorState and related Events to DB and the DoorStatesBackingStore
			// TODO: This is the pattern but it feels too heavyweight. Evaluate making them event-triggered.
			doorStatesBackingStore.update(doorState)

			DbFacade.flushAndCommitIfTransactionActive(session)
		} finally {
			if (claimedDoorRef != null) {	// Release DoorState claim once done
				driverManagedStateDistributor.release(claimedDoorRef, operation)
			}
			dbFacade.closeSession(session)
		}
	}

}
