package z9.drivers.zkteco.omni

import org.hibernate.Session
import z9.db.DbChange
import z9.drivers.DriverBase
import z9.drivers.RoundRobinScheduledExecutorService
import z9.drivers.SkipDomainObjectException
import z9.drivers.apisync.ApiSyncTaskElement
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.om.cred.Cred
import z9.om.cred.bio.BioFormat
import z9.om.cred.bio.BioSampleData
import z9.om.cred.dataformat.binary.BinaryFormat
import z9.om.dev.types.Door
import z9.om.sched.Hol
import z9.om.sched.HolType
import z9.om.sched.Sched
import z9.om.sync.SyncObjType
import z9.presentation.SoftwareVersion

@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
class ZkOmniDriver : DriverBase() {
	private var executor: RoundRobinScheduledExecutorService? = null

	companion object {
		private var MULTI_CARD_USER_MODE_ENABLED = true
		private val DATE_FORMAT_OPTION = ZkOmniDateFormat.DateFormatOption.DISABLED
	}

	inner class DbChangesRunnable(private val changes: List<DbChange>) : Runnable {

		private fun runSafe() {
			onDbChanges_CorrectThread(changes)
		}

		override fun run() {
			try {
				runSafe()
			} catch (e: Exception) {
				logger.error(e, e)
			}
		}
	}

	private fun domain2ApiUpdate(doorState: DoorState, taskElement: ApiSyncTaskElement, session: Session, seenMulCardCredHolderUnids: MutableSet<Int>) {
		val domain2ZkOmni = doorState.domain2ZkOmni!!

		taskElement.apiUpdate = when (taskElement.syncObjType) {
			SyncObjType.HOL_TYPE -> {
				val holType = taskElement.obj as HolType

				var slotId = doorState.holTypeSlotMap.parseRemoteTag(taskElement.syncStateElement.remoteTag)

				if (slotId != null) {
					doorState.holTypeSlotMap.assignSlot(slotId, holType.unid)
				} else {
					try {
						slotId = doorState.holTypeSlotMap.assignNextSlot(holType.unid)
						val spec = taskElement.syncUpdateSpec
						if (spec != null) {
							spec.remoteTag = doorState.holTypeSlotMap.createRemoteTag(slotId)
						}
					} catch (e: MaxHolTypeSlotException) {
						logger.warn(doorState.logPrefix + "domain2ApiUpdate: HOL_TYPE: " + e.message)
						throw SkipDomainObjectException(e.message ?: "Max holiday type slots exceeded")
					}
				}

				logger.info(doorState.logPrefix + "domain2ApiUpdate: HOL_TYPE assigned slot " + slotId + " for unid=" + holType.unid)
				null
			}
			SyncObjType.HOL -> {
				val hol = taskElement.obj as Hol
				try {
					val holidays = domain2ZkOmni.toHolidays(hol, doorState.holTypeSlotMap)

					taskElement.syncUpdateSpec?.remoteTag = createHolidayRemoteTag(holidays)

					logger.info(doorState.logPrefix + "domain2ApiUpdate: HOL generated " + holidays.size + " holiday records for unid=" + hol.unid)
					holidays
				} catch (e: SkipDomainObjectException) {
					logger.info(doorState.logPrefix + "domain2ApiUpdate: HOL skipped for unid=" + hol.unid + ": " + e.message)
					null
				}
			}
			SyncObjType.SCHED -> {
				val sched = taskElement.obj as Sched

				var slotId = doorState.timezoneSlotMap.parseRemoteTag(taskElement.syncStateElement.remoteTag)

				if (slotId != null) {
					doorState.timezoneSlotMap.assignSlot(slotId, sched.unid)
				} else {
					try {
						slotId = doorState.timezoneSlotMap.assignNextSlot(sched.unid)
						run {
							taskElement.syncUpdateSpec?.remoteTag = doorState.timezoneSlotMap.createRemoteTag(slotId)
						}
					} catch (e: MaxTimezoneSlotException) {
						logger.warn(doorState.logPrefix + "domain2ApiUpdate: SCHED: " + e.message)
						throw SkipDomainObjectException(e.message ?: "Max timezone slots exceeded")
					}
				}

				domain2ZkOmni.toTimeZone(sched, slotId, doorState.holTypeSlotMap)
			}
			SyncObjType.CRED -> {
				val cred = taskElement.obj as Cred

				val sched = domain2ZkOmni.getScheduleForCred(cred)
				var timezoneId = 1
				if (sched != null) {
					// A schedule not yet pushed to the device still needs a slot here
					timezoneId = doorState.timezoneSlotMap.getSlot(sched.unid)
							?: resolveSlotForUnpushedSched(doorState, sched, session)
				}

				val credHolder = cred.getCredHolder()

				if (MULTI_CARD_USER_MODE_ENABLED) {
					if (credHolder == null) {
						throw SkipDomainObjectException(
								"multi-card-user mode does not push creds without a credHolder; " +
								"Pin space would collide with credHolder.unid")
					}
					val cardPin = cred.cardPin
					val credNum = cardPin?.credNum
					if (cardPin != null && credNum != null) {
						val credHolderUnid = credHolder.unid
						// true only for the first cred of this credHolder seen in the current pass
						val isFirstForHolder = seenMulCardCredHolderUnids.add(credHolderUnid)

						taskElement.syncUpdateSpec?.remoteTag =
								buildMulCardCredRemoteTag(credHolder.unid, credNum.toString(16))

						val toMulCardCredApiUpdate = domain2ZkOmni.toMulCardCredApiUpdate(
								cred, credHolder, isFirstForHolder, timezoneId, DATE_FORMAT_OPTION,
								doorState.credHolderTypeGroupMap)
						recordPushedPin(doorState, session, credHolder.unid)
						toMulCardCredApiUpdate
					} else {
						throw SkipDomainObjectException(
								"multi-card-user mode does not push bio-only creds via CRED sync (no credNum); " +
								"bio data syncs via BIO_SAMPLE_DATA")
					}
				} else {
					val toApiUpdate = domain2ZkOmni.toUserTuple(cred, timezoneId, DATE_FORMAT_OPTION,
							doorState.credHolderTypeGroupMap)
					recordPushedPin(doorState, session, cred.unid)
					toApiUpdate
				}
			}
			SyncObjType.BIO_SAMPLE_DATA -> {
				val bioSampleData = taskElement.obj as BioSampleData
				val sample = bioSampleData.sample
				val format = sample?.format

				when (format) {
					BioFormat.BIO_1, BioFormat.BIO_2 -> domain2ZkOmni.toBioData(bioSampleData)
					BioFormat.BIO_3 -> domain2ZkOmni.toTemplateV10(bioSampleData)
					else -> {
						domain2ZkOmni.toBioPhoto(bioSampleData)
					}
				}
			}
			SyncObjType.DATA_FORMAT -> {
				val binaryFormat = taskElement.obj as? BinaryFormat
				if (binaryFormat != null) {
					var slotId = doorState.dataFormatSlotMap.parseRemoteTag(taskElement.syncStateElement.remoteTag)

					if (slotId != null) {
						doorState.dataFormatSlotMap.assignSlot(slotId, binaryFormat.unid)
					} else {
						try {
							slotId = doorState.dataFormatSlotMap.assignNextSlot(binaryFormat.unid)
							run {
								taskElement.syncUpdateSpec?.remoteTag = doorState.dataFormatSlotMap.createRemoteTag(slotId)
							}
						} catch (e: MaxDataFormatSlotException) {
							logger.warn(doorState.logPrefix + "domain2ApiUpdate: DATA_FORMAT: " + e.message)
							throw SkipDomainObjectException(e.message ?: "Max data format slots exceeded")
						}
					}

					domain2ZkOmni.toWGFormat(binaryFormat, slotId)
				} else {
					logger.debug(doorState.logPrefix + "domain2ApiUpdate: DATA_FORMAT: not a BinaryFormat, skipping")
					null
				}
			}
			else -> {
				null
			}
		}

		if (taskElement.apiUpdate == null) {
			logger.info(doorState.logPrefix + "domain2ApiUpdate: " + taskElement.syncObjType + ": no apiUpdate")
		} else {
			logger.info(doorState.logPrefix + "domain2ApiUpdate: " + taskElement.syncObjType + ": " + taskElement.apiUpdate)
		}
	}

	private val serverName: String
		get() = daemonGlobals.evtNodeRef?.name ?: SoftwareVersion.PRODUCT

	private fun generateRegistryCode(door: Door): String {
		val externalId = requireNotNull(door.externalId) { "Door externalId is null" }
		val hashCode = externalId.hashCode()
		return hashCode.toString(16)
	}

	private fun generateSessionId(doorState: DoorState): String {
		return doorState.doorRef.externalId.reversed()
	}

	override fun onDbChanges(changes: List<DbChange>) {
		executor?.submit(null, DbChangesRunnable(changes))
	}

}
