package z9.drivers.zkteco.omni

import io.javalin.http.Context
import org.hibernate.Session
import z9.db.DbFacade
import z9.drivers.DriverBase
import z9.drivers.SkipDomainObjectException
import z9.drivers.UnconvertableDomainObjectException
import z9.drivers.apisync.ApiSyncTaskElement
import z9.drivers.sync.SyncActionType
import z9.drivers.sync.SyncUpdateSpec
import z9.drivers.zkteco.omni.om.records.BioDataApiUpdate
import z9.drivers.zkteco.omni.om.records.BioDataDelete
import z9.drivers.zkteco.omni.om.records.BioPhotoApiUpdate
import z9.drivers.zkteco.omni.om.records.BioPhotoDelete
import z9.drivers.zkteco.omni.om.records.Holiday
import z9.drivers.zkteco.omni.om.records.HolidayDelete
import z9.drivers.zkteco.omni.om.records.MulCardCredApiUpdate
import z9.drivers.zkteco.omni.om.records.TemplateV10ApiUpdate
import z9.drivers.zkteco.omni.om.records.TemplateV10Delete
import z9.drivers.zkteco.omni.om.records.TimeZone
import z9.drivers.zkteco.omni.om.records.TimeZoneDelete
import z9.drivers.zkteco.omni.om.records.UserTuple
import z9.drivers.zkteco.omni.om.records.WGFormat
import z9.drivers.zkteco.omni.om.records.WGFormatDelete
import z9.meta.intermediate.ObjRef
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.om.IntUnique
import z9.om.cred.Cred
import z9.om.dev.types.Door
import z9.om.sync.SyncObjSubType
import z9.om.sync.SyncObjType
import z9.om.sync.SyncStateElement

@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
class ZkOmniDriver : DriverBase() {

	private val syncObjTypes: Array<SyncObjType>
	private val syncObjSubTypes: Set<SyncObjSubType>
	private val maxChanges: Map<SyncObjType, Int>

	// Answers a device's GET request: pending one-shot commands first, otherwise the batch of sync changes.
	private fun doHandleGetRequest(
		ctx: Context,
		session: Session,
		door: Door,
		doorState: DoorState,
		logPrefix: String
	) {
		if (logger.isTraceEnabled) logger.trace("${logPrefix}doHandleGetRequest")

	    val pendingGetOptionsCommand: GetOptionsCommand? = doorState.pendingGetOptionsCommand

		if (pendingGetOptionsCommand != null) {
			doorState.pendingGetOptionsCommand = null

		    logger.info("${logPrefix}doHandleGetRequest: pendingGetOptionsCommand=$pendingGetOptionsCommand")

		    pendingGetOptionsCommand.commandId = doorState.commandId
			doorState.commandId++

	        val resultStr: String = pendingGetOptionsCommand.toCommandString()
	        logger.info("${logPrefix}doHandleGetRequest:\n" + truncateBigPayloadsForLogging(resultStr))

	        ctx.status(200)
	        ctx.result(resultStr)
	        return
		}

	    val pendingSetOptionsCommand: SetOptionsCommand? = doorState.pendingSetOptionsCommand

		if (pendingSetOptionsCommand != null) {
			doorState.pendingSetOptionsCommand = null

		    logger.info("${logPrefix}doHandleGetRequest: pendingSetOptionsCommand=$pendingSetOptionsCommand")

		    pendingSetOptionsCommand.commandId = doorState.commandId
			doorState.commandId++

	        val resultStr: String = pendingSetOptionsCommand.toCommandString()
	        logger.info("${logPrefix}doHandleGetRequest:\n" + truncateBigPayloadsForLogging(resultStr))

	        ctx.status(200)
	        ctx.result(resultStr)
	        return
		}

	    val pendingControlDeviceCommand: ControlDeviceCommand? = doorState.pendingControlDeviceCommand
		if (pendingControlDeviceCommand != null) {
			doorState.pendingControlDeviceCommand = null

		    logger.info("${logPrefix}doHandleGetRequest: pendingControlDeviceCommand=$pendingControlDeviceCommand")

		    pendingControlDeviceCommand.commandId = doorState.commandId
			doorState.commandId++

	        val resultStr: String = pendingControlDeviceCommand.toCommandString()
	        logger.info("${logPrefix}doHandleGetRequest:\n" + truncateBigPayloadsForLogging(resultStr))

	        ctx.status(200)
	        ctx.result(resultStr)
	        return
		}

	    val pendingUpgradeCommand: UpgradeCommand? = doorState.pendingUpgradeCommand
		if (pendingUpgradeCommand != null) {
			doorState.pendingUpgradeCommand = null

		    pendingUpgradeCommand.commandId = doorState.commandId
			doorState.commandId++
			doorState.lastIssuedUpgradeCommand = pendingUpgradeCommand

		    logger.info("${logPrefix}doHandleGetRequest: pendingUpgradeCommand=$pendingUpgradeCommand")

	        val resultStr: String = pendingUpgradeCommand.toCommandString()
	        logger.info("${logPrefix}doHandleGetRequest:\n" + resultStr)

	        ctx.status(200)
	        ctx.result(resultStr)
	        return
		}

	    // The multi-M-card push is built elsewhere; here we just drain the pre-built string,
		// like pendingUpgradeCommand above.
		val pendingMultiMCardCommands: String? = doorState.pendingMultiMCardCommands
		if (pendingMultiMCardCommands != null) {
			doorState.pendingMultiMCardCommands = null

			logger.info("${logPrefix}doHandleGetRequest: pendingMultiMCardCommands (${pendingMultiMCardCommands.length} chars)")
			logger.info("${logPrefix}doHandleGetRequest:\n" + truncateBigPayloadsForLogging(pendingMultiMCardCommands))

			ctx.status(200)
			ctx.result(pendingMultiMCardCommands)
			return
		}

		// The pre-built first-card batch, drained the same way as the ones above.
		val pendingFirstCardCommands: String? = doorState.pendingFirstCardCommands
		if (pendingFirstCardCommands != null) {
			doorState.pendingFirstCardCommands = null

			logger.info("${logPrefix}doHandleGetRequest: pendingFirstCardCommands (${pendingFirstCardCommands.length} chars)")
			logger.info("${logPrefix}doHandleGetRequest:\n" + truncateBigPayloadsForLogging(pendingFirstCardCommands))

			ctx.status(200)
			ctx.result(pendingFirstCardCommands)
			return
		}

		val pendingReconcileCommands: String? = doorState.pendingReconcileCommands
		if (pendingReconcileCommands != null) {
			doorState.pendingReconcileCommands = null

			logger.info("${logPrefix}doHandleGetRequest: pendingReconcileCommands:\n" + pendingReconcileCommands)

			ctx.status(200)
			ctx.result(pendingReconcileCommands)
	        return
		}

		val commandBuilder = CommandBuilder(doorState.commandId, logPrefix)
		val taskElements: MutableList<ApiSyncTaskElement> = mutableListOf()
		var count = 0

		// Per-poll dedup set for MulCardCred users; it lives only for this poll cycle.
		val seenMulCardCredHolderUnids = mutableSetOf<Any>()
		// Per-poll dedup of the credential revocations queued in this batch.
		val revokedPinsThisBatch = mutableSetOf<Any?>()

		if (doorState.userReconcilePending) {
			// One-shot: read back the device's user table.
			doorState.userReconcilePending = false
			doorState.untrackedCommandIds().add(commandBuilder.query("user").commandId)
		}

		for (syncObjType: SyncObjType in syncObjTypes) {
			if (logger.isTraceEnabled) logger.trace("${doorState.logPrefix}doHandleGetRequest: checking $syncObjType")

			val pojoClass = syncObjType.domainClass
			val max: Int = maxChanges[syncObjType] ?: -1
			val linkedSyncObjTypes: Set<SyncObjType> = buildLinkedSyncObjSubTypes(syncObjType)

			val toProcess: Map<SyncActionType, List<SyncStateElement>> =
			if (linkedSyncObjTypes.isNotEmpty()) {
				// There are linked syncObjTypes, need to check them in addition to the main one
				doorState.syncStateTracker.getSyncStateElements_ToProcess_WithLinked(session, syncObjType, linkedSyncObjTypes, max)!!
			} else {
				doorState.syncStateTracker.getSyncStateElements_ToProcess(session, syncObjType, max)!!
			}

			val insert: List<SyncStateElement> = toProcess[SyncActionType.INSERT]!!
			val update: List<SyncStateElement> = toProcess[SyncActionType.UPDATE]!!
			val delete: List<SyncStateElement> = toProcess[SyncActionType.DELETE]!!

			val toProcessList: MutableList<SyncStateElement> = mutableListOf()
			toProcessList.addAll(insert)
			toProcessList.addAll(update)
			toProcessList.addAll(delete)

			if (toProcessList.size > 0) {
				if (logger.isDebugEnabled) logger.debug("${doorState.logPrefix}doHandleGetRequest: SyncStateElement syncObjType=${syncObjType} count: insert=${insert.size} update=${update.size} delete=${delete.size} total=${toProcessList.size}")
			} else {
				if (logger.isTraceEnabled) logger.trace("${doorState.logPrefix}doHandleGetRequest: SyncStateElement syncObjType=${syncObjType} count: insert=${insert.size} update=${update.size} delete=${delete.size} total=${toProcessList.size}")
			}

			for (element: SyncStateElement in toProcessList) {
				// Uncached object for the API conversion
				val oRaw: IntUnique? = DbFacade.getNoCache<IntUnique>(session, pojoClass, element.objUnid)

				// PRIV rows are handled by applyPrivChange; they skip the generic conversion below.
				if (syncObjType == SyncObjType.PRIV) {
					applyPrivChange(doorState, session, element, oRaw)
					continue
				}

				if (oRaw == null || !doorState.syncStateTracker.passesFilters(oRaw)) {
					// The object is gone or no longer passes the filters: revoke the cred, or remove
					// the object from the device.
					if (syncObjType == SyncObjType.CRED) {
						val syncUpdateSpecDelete = SyncUpdateSpec.buildDelete(pojoClass, element.objUnid)
						addCredRevocation(doorState, session, element, pojoClass, null, syncUpdateSpecDelete, revokedPinsThisBatch, taskElements)
						continue
					}
					if (syncObjType == SyncObjType.BIO_SAMPLE_DATA) {
						// Settled without a device delete when the device row is still shared.
						if (settleBioDeleteSharingDeviceRow(doorState, session, element)) continue
					}
					val syncUpdateSpecDelete = SyncUpdateSpec.buildDelete(pojoClass, element.objUnid)

					val taskElement = ApiSyncTaskElement(element, syncObjType, pojoClass, element.objUnid, null, syncUpdateSpecDelete)

					logger.info("${doorState.logPrefix}doHandleGetRequest: ${pojoClass.simpleName}: adding delete unid=${element.objUnid}")

					try {
						if (logger.isDebugEnabled) logger.debug("${doorState.logPrefix}doHandleGetRequest: ${pojoClass.simpleName}: adding delete unid=${element.objUnid}")

						domain2ApiDelete(doorState, taskElement, session)
						count++
					} catch (e: UnconvertableDomainObjectException) {
						if (e is SkipDomainObjectException) {
							logger.info("${doorState.logPrefix}doHandleGetRequest: ${pojoClass.simpleName}: adding delete: SkipDomainObjectException for unid=${element.objUnid}: $e")
						} else {
							logger.warn("${doorState.logPrefix}doHandleGetRequest: ${pojoClass.simpleName}: adding delete: UnconvertableDomainObjectException for unid=${element.objUnid}: $e")
						}
					}

				    taskElements.add(taskElement)
					continue
				}

				// Subtype not configured for this driver: the object is not sent to the device.
				var skipDueToSubType = false
				val syncObjSubType: SyncObjSubType? = SyncObjSubType.forObjectIfSyncObj(oRaw)

				if (syncObjSubType != null) {
					if (!syncObjSubTypes.contains(syncObjSubType)) {
						skipDueToSubType = true
						if (logger.isDebugEnabled) logger.debug("${doorState.logPrefix}skipDueToSubType=true for syncObjSubType=$syncObjSubType")
					}
				}

				val taskElementUpdate = ApiSyncTaskElement(element, syncObjType, pojoClass, element.objUnid, oRaw, buildSyncUpdateSpecUpdate(linkedSyncObjTypes, oRaw))

				// Don't re-queue a change the device has already rejected repeatedly for this same version.
				val skipDueToParked = doorState.isParkedForRejection(syncObjType, element.objUnid, taskElementUpdate.syncUpdateSpec?.objVersion)
				if (skipDueToParked && logger.isDebugEnabled) logger.debug("${doorState.logPrefix}doHandleGetRequest: ${pojoClass.simpleName}: skipping unid=${element.objUnid}, parked after repeated device rejection")

				if (!skipDueToSubType && !skipDueToParked && !skipDueToFilter(doorState, oRaw) && !skipBioWithoutDeviceAccess(doorState, oRaw)) {
					try {
						if (logger.isDebugEnabled) logger.debug("${doorState.logPrefix}doHandleGetRequest: ${pojoClass.simpleName}: adding ${ObjRef(pojoClass, oRaw)}")

						domain2ApiUpdate(doorState, taskElementUpdate, session, seenMulCardCredHolderUnids)
						count++

						if (syncObjType == SyncObjType.CRED) {
							addBioDeletesForInvalidCred(doorState, session, oRaw as Cred, taskElements)
						}
					} catch (e: UnconvertableDomainObjectException) {
						if (e is SkipDomainObjectException) {
							if (logger.isDebugEnabled) logger.debug("${doorState.logPrefix}doHandleGetRequest: ${pojoClass.simpleName}: SkipDomainObjectException for ${ObjRef(oRaw)}: $e")
						} else {
							logger.warn("${doorState.logPrefix}doHandleGetRequest: ${pojoClass.simpleName}: UnconvertableDomainObjectException for ${ObjRef(oRaw)}: $e")
						}

						if (syncObjType == SyncObjType.CRED) {
							oRaw as Cred
							// A cred that grants no door access is revoked on the device.
							if (!doorState.domain2ZkOmni.grantsDoorAccess(oRaw)) {
								val syncUpdateSpecUpdate = buildSyncUpdateSpecUpdate(linkedSyncObjTypes, oRaw).also {
									it.remoteTag = "REVOKED"
								}
								addCredRevocation(doorState, session, element, pojoClass, oRaw, syncUpdateSpecUpdate, revokedPinsThisBatch, taskElements)
							} else {
								// The cred still grants access: only clean up its biometrics.
								addBioDeletesForInvalidCred(doorState, session, oRaw, taskElements)
							}

							// no counting revocations in batch
							continue
						} else if (syncObjType == SyncObjType.BIO_SAMPLE_DATA) {
							// Settled without a device delete when the device row is still shared.
							if (settleBioDeleteSharingDeviceRow(doorState, session, element)) continue
						}

						// This is *not* an error, it is expected to happen.
						// fall-through to adding a delete command
						try {
							if (logger.isDebugEnabled) logger.debug("${doorState.logPrefix}doHandleGetRequest: ${pojoClass.simpleName}: adding delete unid=${element.objUnid}")

							val taskElementDelete = ApiSyncTaskElement(element, syncObjType, pojoClass, element.objUnid, null, null)
							domain2ApiDelete(doorState, taskElementDelete, session)
							taskElementUpdate.apiDelete = taskElementDelete.apiDelete
							count++
						} catch (ex: UnconvertableDomainObjectException) {
							if (ex is SkipDomainObjectException) {
								logger.info("${doorState.logPrefix}doHandleGetRequest: ${pojoClass.simpleName}: adding delete: SkipDomainObjectException for unid=${element.objUnid}: $ex")
							} else {
								logger.warn("${doorState.logPrefix}doHandleGetRequest: ${pojoClass.simpleName}: adding delete: UnconvertableDomainObjectException for unid=${element.objUnid}: $ex")
							}
						}
					}
				}

				taskElements.add(taskElementUpdate)
			}

			if (logger.isTraceEnabled) logger.trace("${doorState.logPrefix}doHandleGetRequest: ${pojoClass.simpleName}: taskElements.size=${taskElements.size} count=${count}")
		}


		for (taskElement in taskElements) {
			val apiDelete: Any? = taskElement.apiDelete

			val credRevocation = apiDelete as? CredRevocation
			if (credRevocation != null) {
				addCredRevocationCommands(doorState, commandBuilder, credRevocation, taskElement.syncUpdateSpec!!)
				continue
			}

			// This would be: List<TableRecordCommand>
			val commands: List<TableRecordCommand> = if (taskElement.apiUpdate != null) {
				when (taskElement.syncObjType) {
					SyncObjType.HOL_TYPE -> {
						// HOL_TYPE produces no commands
						emptyList()
					}
					SyncObjType.HOL -> {
						val holidayList: List<Holiday> = taskElement.apiUpdate as? List<Holiday> ?: emptyList()
						holidayList.map { commandBuilder.update(it) }
					}
					SyncObjType.SCHED -> {
						listOf(commandBuilder.update(taskElement.apiUpdate as TimeZone))
					}
					SyncObjType.CRED -> {
						when (val cred = taskElement.apiUpdate) {
							is UserTuple -> commandBuilder.update(cred)
							is MulCardCredApiUpdate -> {
								val cmds = mutableListOf<TableRecordCommand>()
								cred.userTuple?.let { cmds.addAll(commandBuilder.update(it)) }
								cmds.add(commandBuilder.update(cred.mulCardUser))
								cmds
							}
							else -> throw IllegalStateException("Unexpected apiUpdate type for CRED: ${cred?.javaClass?.name}")
						}
					}

					SyncObjType.BIO_SAMPLE_DATA -> {
						when (val apiUpdate = taskElement.apiUpdate) {
							is TemplateV10ApiUpdate -> {
								listOf(commandBuilder.update(apiUpdate))
							}
							is BioPhotoApiUpdate -> {
								listOf(commandBuilder.update(apiUpdate))
							}
							is BioDataApiUpdate -> {
								listOf(commandBuilder.update(apiUpdate))
							}
							else -> {
								logger.warn("${logPrefix}doHandleGetRequest: BIO_SAMPLE_DATA apiUpdate is not TemplateV10ApiUpdate / BioPhotoApiUpdate / BioDataApiUpdate: ${apiUpdate?.javaClass}")
								emptyList()
							}
						}
					}
					SyncObjType.DATA_FORMAT -> {
						when (val apiUpdate = taskElement.apiUpdate) {
							is WGFormat -> listOf(commandBuilder.update(apiUpdate))
							else -> {
								logger.warn("${logPrefix}doHandleGetRequest: DATA_FORMAT apiUpdate is not WGFormat: ${apiUpdate?.javaClass}")
								emptyList()
							}
						}
					}
					else -> {
						logger.warn("${logPrefix}doHandleGetRequest: unhandled SyncObjType: ${taskElement.syncObjType}")
						emptyList()
					}
				}
			} else if (taskElement.apiDelete != null) {
				when (taskElement.syncObjType) {
					SyncObjType.HOL_TYPE -> {
						// HOL_TYPE produces no commands
						emptyList()
					}
					SyncObjType.HOL -> {
						val holidayDeleteList: List<HolidayDelete> = taskElement.apiDelete as? List<HolidayDelete> ?: emptyList()
						// commandBuilder.delete(HolidayDelete) returns nullable: filter nulls
						holidayDeleteList.mapNotNull { commandBuilder.delete(it) }
					}
					SyncObjType.SCHED -> {
						val timezoneDelete: TimeZoneDelete = taskElement.apiDelete as TimeZoneDelete
						listOfNotNull(commandBuilder.delete(timezoneDelete))
					}
					SyncObjType.BIO_SAMPLE_DATA -> {
						when (val apiDelete = taskElement.apiDelete) {
							is TemplateV10Delete -> listOfNotNull(commandBuilder.delete(apiDelete))
							is BioPhotoDelete -> listOfNotNull(commandBuilder.delete(apiDelete))
							is BioDataDelete -> listOfNotNull(commandBuilder.delete(apiDelete))
							else -> {
								logger.warn("${logPrefix}doHandleGetRequest: BIO_SAMPLE_DATA apiDelete is not TemplateV10Delete / BioPhotoDelete / BioDataDelete: ${apiDelete?.javaClass}")
								emptyList()
							}
						}
					}
					SyncObjType.DATA_FORMAT -> {
						when (val apiDelete = taskElement.apiDelete) {
							is WGFormatDelete -> listOf(commandBuilder.delete(apiDelete))
							else -> {
								logger.warn("${logPrefix}doHandleGetRequest: DATA_FORMAT apiDelete is not WGFormatDelete: ${apiDelete?.javaClass}")
								emptyList()
							}
						}
					}
					else -> {
						logger.warn("${logPrefix}doHandleGetRequest: unhandled SyncObjType: ${taskElement.syncObjType}")
						emptyList()
					}
				}
			} else {
				emptyList()
			}

			if (commands.isNotEmpty()) {
				synchronized(doorState.syncUpdateSpecsByCommandId) {
					// create mapping of commandId -> SyncUpdateSpec in the doorState
					//     this is for remembering the original SyncUpdateSpec for each TableRecordCommand
					//     that was sent to the device, so that when the device replies with the commandId,
					//     we can lookup in 'syncUpdateSpecsByCommandId'.
					if (taskElement.syncUpdateSpec != null) {
						commands.forEach { doorState.syncUpdateSpecsByCommandId[it.commandId] = taskElement.syncUpdateSpec!! }
					}
				}
			}
		}

		// pick up the command id the builder may have advanced
		doorState.commandId = commandBuilder.commandId

	    if (commandBuilder.commands.isEmpty()) {
			if (logger.isTraceEnabled) logger.trace("${logPrefix}doHandleGetRequest: no commands to send")

		    val result = "OK"
		    if (logger.isTraceEnabled) logger.trace("${logPrefix}doHandleGetRequest: $result")
		    ctx.status(200)
	        ctx.result(result)
	        return
		}

	    logger.info("${logPrefix}doHandleGetRequest: sending ${commandBuilder.commands.size} commands")

		for (command in commandBuilder.commands) {
			logger.info(" " + command)
		}

	    val resultStr: String = commandBuilder.build()
		logger.info("${logPrefix}doHandleGetRequest:\n" + truncateBigPayloadsForLogging(resultStr))

	    ctx.status(200)
		ctx.result(resultStr)
	}


}
