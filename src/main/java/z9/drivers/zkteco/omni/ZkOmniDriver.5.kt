package z9.drivers.zkteco.omni

import io.javalin.http.Context
import java.util.WeakHashMap
import net.jcip.annotations.GuardedBy
import org.hibernate.Session
import z9.db.DbFacade
import z9.db.EvtBuilder
import z9.db.devstatedelta.DataDelta
import z9.db.devstatedelta.DevAspectStateDelta
import z9.drivers.DriverBase
import z9.drivers.apisync.DriverManagedStateDistributor
import z9.drivers.sync.SyncUpdateSpec
import z9.drivers.zkteco.omni.om.DeviceCmd
import z9.drivers.zkteco.omni.om.InitializeResponse
import z9.drivers.zkteco.omni.om.PropertiesSerializer
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.om.dev.DevMod
import z9.om.dev.DevPlatform
import z9.om.dev.DevType
import z9.om.dev.state.DevAspect
import z9.om.dev.types.Door
import z9.om.evt.EvtCode
import z9.om.evt.EvtDevRef
import z9.om.sync.SyncObjType
import z9.platform.zkteco.omni.ZkOmniSoftwareUpdateFilenameParser
import z9.presentation.SoftwareVersion
import z9.webserver.ServiceUnavailableException
import z9.xml.DoorRef

@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
@Suppress("unused")
class ZkOmniDriver : DriverBase() {

	// ####################
	// # Attributes

	private val propertiesSerializer = PropertiesSerializer()

	private lateinit var doorStatesBackingStore: DoorStatesBackingStore

	private lateinit var driverManagedStateDistributor: DriverManagedStateDistributor

	@GuardedBy("unknownSerialNumbers")
	private val unknownSerialNumbers = WeakHashMap<String, Int>()

	private var unknownSerialNumbersReported = 0

	private val MAX_UNKNOWN_SERIAL_NUMBERS_TO_REPORT_TOTAL: Int

	// ====================
	// = Connection

	/**
	 * Records an unknown serial number and saves an [EvtCode.UNKNOWN_DOOR_REJECTED] event,
	 * once per serial number and up to a total limit.
	 */
	private fun handleUnknownDoor(
		serialNumber: String,
		session: Session,
		logPrefix: String
	) {
		if (logger.isTraceEnabled) {
			logger.trace(logPrefix + "handleUnknownDoor: serialNumber=" + serialNumber)
		}
		var alreadyReported = false
		var tooManyReported = false
		synchronized(unknownSerialNumbers) {
			// Check if we've already reported on this serial number
			val count: Int = unknownSerialNumbers.getOrDefault(serialNumber, 0)
			if (count > 0) {
				alreadyReported = true
				if (logger.isTraceEnabled) {
					logger.trace(logPrefix + "handleUnknownDoor: Already reported unknown serial number " + serialNumber)
				}
			}
			// Check if we've reported too many unknown serial numbers
			if (unknownSerialNumbersReported > MAX_UNKNOWN_SERIAL_NUMBERS_TO_REPORT_TOTAL) {
				tooManyReported = true
				if (logger.isTraceEnabled) {
					logger.trace(logPrefix + "handleUnknownDoor: Too many unknown serial numbers reported.")
				}
			} else if (!alreadyReported) {
				// Report this serial number
				if (unknownSerialNumbersReported == MAX_UNKNOWN_SERIAL_NUMBERS_TO_REPORT_TOTAL) {
					// Warn that we're being flooded with unknown serial numbers
					logger.warn("handleUnknownDoor: Too many unknown serial numbers reported. Suppressing further reports.")
				}
				unknownSerialNumbersReported++
				// Note: increment, save the count
				if (count < Int.MAX_VALUE) unknownSerialNumbers[serialNumber] = count + 1
			}
		}
		// Check to see if we should report this
		if (alreadyReported || tooManyReported) {
			if (logger.isTraceEnabled) {
				logger.trace(logPrefix + "handleUnknownDoor: Door not found with externalId=" + serialNumber)
			}
		} else {
			// Report this serial number
			logger.info(logPrefix + "handleUnknownDoor: Door not found with externalId=" + serialNumber)
			// Log the EVT
			val evtDevRef: EvtDevRef = EvtDevRef().apply {
				this.externalId = serialNumber
				this.devMod = DevMod.DOOR_ZK_OMNI
				this.devPlatform = DevPlatform.ZK_OMNI
				this.devType = DevType.DOOR
			}
			dbFacade.saveEvt(
				logPrefix,
				session,
				EvtBuilder(EvtCode.UNKNOWN_DOOR_REJECTED).evtDevRef(evtDevRef).data(serialNumber)
			)
		}
	}

	/**
	 * @see doHandleDeviceCmd
	 */
	private fun handleDeviceCmd(ctx: Context) {

		// Get the serial number
		val serialNumber = ctx.queryParam("SN")
		if (serialNumber == null || serialNumber.isBlank()) {
			// Required parameter Serial Number is missing
			ctx.status(400)
				.result( "registry=error\nError=Missing required parameters")
			return
		}

		// Open a Hibernate session
		val session = dbFacade.openSession()

		var claimedDoorRef: EvtDevRef? = null
		val operation = "handleDeviceCmd"
		try {
			// Find the door associated with this serial number
			val door = DbFacade.findDevByExternalId(
				session,
				serialNumber,
				DevPlatform.ZK_OMNI,
				DevType.DOOR
			) as Door?

			val logPrefix = if (door != null) DriverBase.logPrefix(door) else ""

			val doorRef = door?.let { EvtDevRef(it) }

			if (doorRef != null) {

				// Claim lease on this door
				val claimed = this.driverManagedStateDistributor.claim(doorRef, operation)
				if (!claimed) {
					logger.warn(logPrefix + "handleDeviceCmd: Unable to claim DoorState for " + doorRef)
					throw ServiceUnavailableException("handleDeviceCmd: Unable to claim DoorState for $doorRef")
				}
			}
			claimedDoorRef = doorRef

			if (door == null) {
				logger.info(logPrefix + "handleDeviceCmd: Door not found with externalId=$serialNumber")
				// Handle the unknown door
				handleUnknownDoor(serialNumber, session, logPrefix)
				// Set HTTP status
				ctx.status(400)
					.result( "registry=error\nError=Device not found")
				// Finish the Hibernate session
				DbFacade.flushAndCommitIfTransactionActive(session)
				return
			}

			// Find the DoorState for this door
			val doorUnid = door.unid
			val doorState = findDoorStateByUnid(doorUnid)
			if (doorState == null) {
				logger.warn(logPrefix + "handleDeviceCmd: DoorState not found for " + doorRef + " with externalId=" + serialNumber)
				ctx.status(503)
					.result("registry=error\nError=Device not available")
				// Finish the Hibernate session
				DbFacade.flushAndCommitIfTransactionActive(session)
				return
			}
			val logPrefix2 = doorState.logPrefix

			// Handle the device command
			doHandleDeviceCmd(
				ctx = ctx,
				session = session,
				door = door,
				doorState = doorState,
				logPrefix = logPrefix2
			)

			// Save the DoorState
			doorStatesBackingStore.update(doorState)

			// Finish the Hibernate session
			DbFacade.flushAndCommitIfTransactionActive(session)
		} finally {
			// Release the lease, if claimed: make sure we release the door regardless of what else happens
			if (claimedDoorRef != null) {
				this.driverManagedStateDistributor.release(claimedDoorRef, operation)
			}

			// Close the Session. ALWAYS Close the Hibernate session, regardless of what else happens in this method
			dbFacade.closeSession(session)
		}
	}

	/**
	 * @see doHandlePostQueryData
	 */
	private fun handlePostQueryData(ctx: Context) {

		// Get the serial number
		val serialNumber = ctx.queryParam("SN")
		if (serialNumber == null || serialNumber.isBlank()) {
			// Required parameter Serial Number is missing
			ctx.status(400)
				.result("registry=error\nError=Missing required parameters")
			return
		}

		// Open a Hibernate session
		val session = dbFacade.openSession()

		var claimedDoorRef: EvtDevRef? = null
		val operation = "handlePostQueryData"
		try {

			// Find the door associated with this serial number
			var logPrefix = ""

			val door = DbFacade.findDevByExternalId(
				session,
				serialNumber,
				DevPlatform.ZK_OMNI,
				DevType.DOOR
			) as Door?

			val doorRef = door?.let { EvtDevRef(it) }

			if (doorRef != null) {

				// Claim lease on this door
				val claimed = this.driverManagedStateDistributor.claim(doorRef, operation)
				if (!claimed) {
					logger.warn(DriverBase.logPrefix(door) + "handlePostQueryData: Unable to claim DoorState for " + doorRef)
					throw ServiceUnavailableException("handlePostQueryData: Unable to claim DoorState for $doorRef")
				}
			}
			claimedDoorRef = doorRef

			if (door == null) {
				logger.info(logPrefix + "handlePostQueryData: Door not found with externalId=" + serialNumber)
				// Handle the unknown door
				handleUnknownDoor(serialNumber, session, logPrefix)
				// Set HTTP status
				ctx.status(400)
					.result( "registry=error\nError=Device not found")
				// Finish the Hibernate session
				DbFacade.flushAndCommitIfTransactionActive(session)
				return
			}

			// Find the DoorState for this door
			val doorUnid = door.unid
			val doorState = findDoorStateByUnid(doorUnid)
			if (doorState == null) {
				logger.warn(logPrefix + "handlePostQueryData: DoorState not found for " + doorRef + " with externalId=" + serialNumber)
				ctx.status(503)
					.result("registry=error\nError=Device not available")
				// Finish the Hibernate session
				DbFacade.flushAndCommitIfTransactionActive(session)
				return
			}
			val logPrefix2 = doorState.logPrefix

			// Handle the posted query data
			doHandlePostQueryData(
				ctx = ctx,
				session = session,
				door = door,
				doorState = doorState,
				logPrefix = logPrefix2
			)

			// Save the DoorState
			doorStatesBackingStore.update(doorState)

			// Finish the Hibernate session
			DbFacade.flushAndCommitIfTransactionActive(session)
		} finally {
			// Release the lease, if claimed: make sure we release the door regardless of what else happens
			if (claimedDoorRef != null) {
				this.driverManagedStateDistributor.release(claimedDoorRef, operation)
			}

			// Close the Session. ALWAYS Close the Hibernate session, regardless of what else happens in this method
			dbFacade.closeSession(session)
		}

	}

	// ====================
	// = CMD Handling Methods

	/**
	 * Handles a registration post from the door: records the firmware version, makes sure the
	 * door has a registry code and responds with it.
	 */
	private fun doHandlePostRegistry(
		ctx: Context,
		session: Session,
		door: Door,
		doorState: DoorState,
		logPrefix: String,
		deviceName: String,
		firmwareVersion: String
	) {

		// Look for a mismatch between ~DeviceName (the model the firmware is running on)
		// and the child DevMod the operator selected when creating this door. Emits one
		// operator-visible EVT per (door, mismatch) and stores the mismatched name so
		// subsequent heartbeats whose ~DeviceName still doesn't match are silent until
		// the operator changes the DevMod.
		warnIfDeviceModelMismatchesDevMod(session, door, doorState, logPrefix, deviceName)

		// Remember this for later
		doorState.firmwareVersion = firmwareVersion
		dbFacade.changeDevAspectState(
			doorState.logPrefix,
			session,
			doorState.doorRef.unid,
			arrayOf<DevAspectStateDelta>(
				DataDelta(DevAspect.SOFTWARE_VERSION, firmwareVersion)
			)
		)

		// Generate a registry code for this door
		if (doorState.registryCode == null) {
			doorState.registryCode = generateRegistryCode(door)
		}
		val registryCode = doorState.registryCode!!

		// #####################################################################
		// # Check to see if we need to reconcile with the user DB

		val syncElement = doorState.syncStateTracker.getSyncStateElement_MatchingObjUnid(session, SyncObjType.DEV, door.unid)
		if (syncElement == null) {

			// We do not have a DevSyncState for this door, so we should start a User reconcile ASAP
			doorState.userReconcilePending = true
		}

		// #####################################################################
		// # Perform some housekeeping stuff

		// Track this state change in the sync_obj table
		doorState.syncStateTracker.execute(
			session,
			SyncUpdateSpec.buildUpdate(SyncObjType.DEV, door.unid, null, 0, "registered", null)
		)

		// #####################
		// # Respond to the Door

		// Build the response body
		// Omni Support: All responses are plain text (RegistryCode=<code>)
		// response header uses Content-Type: text/plain and body related to the request
		val responseBody = ("RegistryCode=${registryCode}")

		logger.info(logPrefix + "doHandlePostRegistry: responding wtih $responseBody")

		ctx.status(200).result(responseBody).contentType("text/plain")
	}

	/**
	 * Record the result of an UPGRADE command reported by the device. Uses the version
	 * remembered on [DoorState] and emits a [EvtCode.SOFTWARE_UPDATE] event on success or an
	 * [EvtCode.EXTERNAL] event on failure.
	 *
	 * Always clears the DoorState's last-issued-command + version memory before
	 * returning.
	 */
	private fun handleUpgradeResult(
		session: Session,
		door: Door,
		doorState: DoorState,
		logPrefix: String,
		parsed: DeviceCmd
	) {
		val issuedCmd = doorState.lastIssuedUpgradeCommand
		val versionNumber = doorState.lastIssuedUpgradeVersionNumber

		// The commandId on the result should match what we pinned. If it doesn't, log
		// it but still emit an event.
		if (issuedCmd == null || issuedCmd.commandId != parsed.commandId) {
			logger.warn(logPrefix
				+ "handleUpgradeResult: device reported UPGRADE result for commandId="
				+ parsed.commandId + " but lastIssuedUpgradeCommand="
				+ issuedCmd?.commandId + "; emitting bare-bones event")
		}

		if (parsed.returnValue == 0) {
			// Firmware update succeeds
			val data = versionNumber ?: "unknown-version"
			logger.info(logPrefix
				+ "handleUpgradeResult: UPGRADE succeeded on " + DoorRef(door)
				+ " (commandId=" + parsed.commandId + ", version=" + data + ")")
			dbFacade.saveEvt(
				logPrefix,
				session,
				EvtBuilder(EvtCode.SOFTWARE_UPDATE).dev(door).data(data)
			)
		} else {
			// Firmware update failed
			logger.warn(logPrefix
				+ "handleUpgradeResult: UPGRADE failed on " + DoorRef(door)
				+ " with Return=" + parsed.returnValue
				+ " (commandId=" + parsed.commandId + "); operator may need to retry")
			// EvtCode.SOFTWARE_UPDATE is success-style; EXTERNAL is used for the failure
			dbFacade.saveEvt(
				logPrefix,
				session,
				EvtBuilder(EvtCode.EXTERNAL).dev(door)
					.data("Omni firmware upgrade failed: device returned "
						+ parsed.returnValue + " for version "
						+ (versionNumber ?: "unknown"))
			)
		}

		// One-shot echo: clear regardless of outcome so a later unrelated UPGRADE
		// doesn't get matched against this one's version number.
		doorState.lastIssuedUpgradeCommand = null
		doorState.lastIssuedUpgradeVersionNumber = null
	}

	/**
	 * When the firmware-reported [deviceName] (the `~DeviceName` field, AKA the actual
	 * hardware model) doesn't match the model implied by the door's [Door.getDevMod],
	 * logs a warning and emits an [EvtCode.EXTERNAL] event.
	 *
	 * Re-reporting the same mismatched name is suppressed via the in-memory
	 * [DoorState.lastWarnedDeviceModelMismatch]; a *different* mismatched name re-warns.
	 * When no device name is expected for the door's DevMod, nothing is checked.
	 */
	private fun warnIfDeviceModelMismatchesDevMod(
		session: Session,
		door: Door,
		doorState: DoorState,
		logPrefix: String,
		deviceName: String
	) {
		val expectedDeviceName = ZkOmniSoftwareUpdateFilenameParser
			.expectedDeviceNameForDevMod(door.devMod)
			// Unmapped DevMod — nothing to check against.
			?: return
		if (ZkOmniSoftwareUpdateFilenameParser.deviceNameMatchesDevMod(deviceName, door.devMod)) {
			// All good
			return
		}
		if (doorState.lastWarnedDeviceModelMismatch == deviceName) {
			// Already warned about this exact mismatch — don't re-fire on
			// every heartbeat.
			return
		}
		logger.warn(logPrefix
			+ "warnIfDeviceModelMismatchesDevMod: device reports ~DeviceName='"
			+ deviceName + "' but the door's DevMod is " + door.devMod
			+ " (expected '" + expectedDeviceName + "')."
			+ " Firmware updates and model-specific behavior may be incorrect"
			+ " until the operator pins the door to the correct child DevMod.")
		dbFacade.saveEvt(
			logPrefix,
			session,
			EvtBuilder(EvtCode.EXTERNAL)
				.evtDevRef(EvtDevRef(door))
				.data("Omni model mismatch: device reports '" + deviceName
					+ "', door is configured as " + door.devMod)
		)
		doorState.lastWarnedDeviceModelMismatch = deviceName
	}

	// ###############################################################
	// # Device Initialization Request
	//    A registered door gets an InitializeResponse with its registry code and a new
	//    session id; an unregistered door gets a plain "OK".
	private fun doHandleInitializationRequest(
		ctx: Context,
		session: Session,
		door: Door?,
		doorState: DoorState?,
		logPrefix: String,
		serialNumber: String
	) {
		logger.info(logPrefix + "doHandleInitializationRequest")

		// TODO Move some of this code into a more reusable method when implementing for other doors

		val isRegistered = (doorState != null && door != null &&
				(doorState.syncStateTracker.getSyncStateElement_MatchingObjUnid(session, SyncObjType.DEV, door.unid) != null))

		logger.info(logPrefix + "doHandleInitializationRequest: isRegistered=" + isRegistered)

		if (isRegistered) {
			// Door is registered
		
			// Generate a registry code for this door
			if (doorState!!.registryCode == null) {
				doorState.registryCode = generateRegistryCode(door!!)
			}
			val registryCode = doorState.registryCode!!
			// Generate a session id
			doorState.sessionId = generateSessionId(doorState)
			val sessionId = doorState.sessionId!!
			val response = InitializeResponse(
				Result = "ok",
				RegistryCode = registryCode,
				ServerVersion = SoftwareVersion.VERSION,
				ServerName = this.getServerName(),
				PushProtocolVer = "3.1.2",
				ErrorDelay = 30,
				RequestDelay = 30,
				// TransTimes (00:00;03:00;06:00;09:00;12:00;15:00;18:00;21:00)
				TransTimes = "00:00;03:00;06:00;09:00;12:00;15:00;18:00;21:00",
				TransInterval = 2,
				TransFlag = "User Transaction",
				// If set to 1, only the following transaction images is about attendance :CHK, EXC, FACE, FP, HID,
				// if it is like AlC_001, it also will be seen as attendance state which is a configured status.
				// If set to 0, all images which created in terminal will upload to the server. General records is about everything
				Realtime = 1,
				SessionID = sessionId,
				// TimeoutSec => this is the length of time( in seconds) that the device waits for server response to build up the TCP session .
				TimeoutSec = 10
			)
			// Mark this door as online (currently online AND we have connected)
			reportOnline(doorState, session)
			// Omni Support: All responses are plain text
			// response header uses Content-Type: text/plain and body related to the request
			val result = propertiesSerializer.serialize(response)
			logger.info(logPrefix + "doHandleInitializationRequest: " + result)
			ctx.status(200).result(result)

		} else {
			// Door is not registered
			
			// Omni Support: All responses are plain text (OK)
			val result = "OK"
			logger.info(logPrefix + "doHandleInitializationRequest: " + result)
			ctx.status(200).result(result)
		}
	}
}
