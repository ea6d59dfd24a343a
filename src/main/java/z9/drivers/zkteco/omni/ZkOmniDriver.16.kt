package z9.drivers.zkteco.omni

import org.hibernate.Session
import org.joda.time.DateTime
import z9.db.DbChange
import z9.db.DbChangeOp
import z9.db.DbFacade
import z9.db.EvtBuilder
import z9.db.devstatedelta.CommEncryptionStateDelta
import z9.db.devstatedelta.CommOfflineReasonDelta
import z9.db.devstatedelta.CommStateDelta
import z9.db.devstatedelta.DataDelta
import z9.drivers.DriverBase
import z9.drivers.sync.SyncUpdateSpec
import z9.drivers.zkteco.omni.om.records.Holiday
import z9.meta.ObjectModel
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.om.AccountLinked
import z9.om.IntUnique
import z9.om.Partitioned
import z9.om.cred.Cred
import z9.om.cred.bio.BioFormat
import z9.om.cred.bio.BioSampleData
import z9.om.cred.bio.BioTechnology
import z9.om.dev.Dev
import z9.om.dev.DevType
import z9.om.dev.state.CommEncryptionState
import z9.om.dev.state.CommOfflineReason
import z9.om.dev.state.CommState
import z9.om.dev.state.DevAspect
import z9.om.dev.types.Controller
import z9.om.dev.types.Door
import z9.om.sync.SyncObjType
import z9.presentation.SoftwareVersion
import z9.util.NullSafe
import z9.xml.ControllerRef
import z9.xml.DevRef
import z9.xml.DoorRef

@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
class ZkOmniDriver : DriverBase() {
  private lateinit var doorStatesBackingStore: DoorStatesBackingStore

  private fun onDbChanges_CorrectThread(changes: List<DbChange>) {
    val session = dbFacade.openSession()
    val toStop = HashSet<DoorState>()
    val toStart = HashSet<Door>()
    try {
      for (change in changes) {
        if(change.op == DbChangeOp.INSERT && change.clazz == Controller::class.java) {
          if(logger.isDebugEnabled) logger.debug("onDbChanges_CorrectThread: examining ${change.op} change for class: ${change.clazz}")

          session.get(Controller::class.java, change.unid)?.let {
            logger.info("onDbChanges_CorrectThread: examining ${change.op} change for ${ControllerRef(it)}")
            if(servicedByThisDriver(it)) {
              dbFacade.changeDevAspectState("", session, it,
                  CommStateDelta(CommState.ONLINE),
                  CommEncryptionStateDelta(CommEncryptionState.ENCRYPTED),
                DataDelta(DevAspect.SOFTWARE_VERSION, SoftwareVersion.VERSION)
              )
            }
          }
          continue
        }

        if(change.clazz == Door::class.java) {
          if(logger.isDebugEnabled) logger.debug("onDbChanges_CorrectThread: examining change for class: ${change.clazz}")

          session.get(Door::class.java, change.unid).let { door ->
            val doorState = doorStatesBackingStore.get(change.unid)
            if(door == null) {
              if(doorState == null) {
                if(logger.isDebugEnabled) logger.debug("onDbChanges_CorrectThread: door deleted, no DoorState, ignoring: $change")
                return@let
              }
              if(logger.isDebugEnabled) logger.debug("onDbChanges_CorrectThread: has DoorState, door deleted: $change")
              toStop.add(doorState)
              return@let
            }
            if(logger.isDebugEnabled) logger.debug("onDbChanges_CorrectThread: ${DoorRef(door)}")

            if(doorState == null) {
              if(!servicedByThisDriver(door)) {
                if(logger.isDebugEnabled) logger.debug("onDbChanges_CorrectThread: door inserted/updated, not serviced by this driver, no DoorState, ignoring: $change")
                return@let
              }
              if(logger.isDebugEnabled) logger.debug("onDbChanges_CorrectThread: door inserted/updated, serviced by this driver: ${DoorRef(door)}")

              if(!door.enabled) {
                if(logger.isDebugEnabled) logger.debug("onDbChanges_CorrectThread: door inserted/updated, not enabled, no DoorState, ignoring: $change")
                return@let
              }
              if(logger.isDebugEnabled) logger.debug("onDbChanges_CorrectThread: door inserted: $change")
              toStart.add(door)
              return@let
            }

            if(!servicedByThisDriver(door)) {
              logger.warn("${doorState.logPrefix}onDbChanges_CorrectThread: door updated, not serviced by this driver, but has DoorState: $change")
            }
            if(logger.isDebugEnabled) logger.debug("onDbChanges_CorrectThread: door updated, serviced by this driver: ${DoorRef(door)}")
            if(!door.enabled) {
              if(logger.isDebugEnabled) logger.debug("${doorState.logPrefix}onDbChanges_CorrectThread: door disabled: $change")
              toStop.add(doorState)
              return@let
            }

            //a changed externalId means the door has to be reconnected
            if(!NullSafe.equals(door.externalId, doorState.doorRef.externalId)) {
              if(!NullSafe.equals(door.externalId, doorState.doorRef.externalId)) {
                logger.info("${doorState.logPrefix}onDbChanges_CorrectThread: disconnecting/reconnecting door updated (externalId changed): $change")
              }
              toStop.add(doorState)
              logger.info("${doorState.logPrefix}onDbChanges_CorrectThread: adding to startDoors: ${DoorRef(door)}")
              toStart.add(door)
              return@let
            }
            if(logger.isDebugEnabled) logger.debug("${doorState.logPrefix}onDbChanges_CorrectThread: ignoring door updated with non-relevant change: $change")
          } //door
        } //Door
      } //for

      if(toStop.isNotEmpty()) {
        logger.info("onDbChanges_CorrectThread: stopping ${toStop.size} DoorState")
        toStop.forEach { doorState ->
          doorStatesBackingStore.remove(doorState.doorRef.unid)
          session.get(Door::class.java, doorState.doorRef.unid)?.let { door ->
            dbFacade.changeDevAspectState(doorState.logPrefix, session, door,
              CommStateDelta(null),
              CommEncryptionStateDelta(null)
            )
          }
        }
      }

      DbFacade.flushAndCommitIfTransactionActive(session)
    } finally {
      dbFacade.closeSession(session)
    }

    if(logger.isDebugEnabled) logger.debug("startDoors: ${toStart.size}")
    if(toStart.isNotEmpty()) addDoorStates()
  } //onDbChanges_CorrectThread

  private fun reportOnline(doorState: DoorState, session: Session) {
    doorState.lastPing = System.currentTimeMillis()
    updateDoorDevState(doorState, session)
  }

  fun updateDoorDevState(doorState: DoorState, session: Session) {
    var commState: CommState? = null
    var commOfflineReason: CommOfflineReason? = null
    var lastComm: String? = null
    var commEncryptionState: CommEncryptionState? = null

    //connected recently (within 15 minutes)
    val lastResponseTime = doorState.lastPing
    val connected = lastResponseTime != null &&
        System.currentTimeMillis() - lastResponseTime < 900000L
    if(connected) {
      commState = CommState.ONLINE
      commOfflineReason = null
      commEncryptionState = if(doorState.doorDisableEncryption) CommEncryptionState.UNENCRYPTED else CommEncryptionState.ENCRYPTED
      if(lastResponseTime != null) {
        lastComm = DateTime(lastResponseTime).toString(ObjectModel.ISO_DATE_FORMAT)
      }
    } else { //offline
      commState = CommState.OFFLINE
      commOfflineReason = null
      commEncryptionState = null
    }

    dbFacade.changeDevAspectState(
      doorState.logPrefix, session, doorState.doorUnid,

      //door serial number
      DataDelta(DevAspect.SERIAL_NUMBER, doorState.doorRef.externalId),

      //state
      CommStateDelta(
        commState,
        EvtBuilder(DbFacade.commStateToDoorEvtCode(commState))
          .evtDevRef(doorState.doorRef)
          .evtAccountRef(doorState.accountRef)
          .evtPartitionRef(doorState.partitionRef)
      ),
      CommOfflineReasonDelta(commOfflineReason),
      CommEncryptionStateDelta(commEncryptionState),

      DataDelta(DevAspect.LAST_COMM, lastComm)
    )
  }


  private fun skipDueToFilter(doorState: DoorState, o: Any?): Boolean {
    if(doorState.accountRef?.unid != null && o is AccountLinked) {
      val account = o.account
      if(account == null && !nullAccountMeansAllAccounts(o)) {
        if(logger.isDebugEnabled) logger.debug("${doorState.logPrefix}skipDueToFilter=true for null Account and !nullAccountMeansAllAccounts")
        return true
      }
      if(account != null && account.unid != null && account.unid != doorState.accountRef.unid) {
        if(logger.isDebugEnabled) logger.debug("${doorState.logPrefix}skipDueToFilter=true for Account not matching ${doorState.accountRef}")
        return true
      }
    }
    if(doorState.partitionRef?.unid != null && o is Partitioned) {
      val partUnid = o.partition?.unid
      if(partUnid != null && partUnid != doorState.partitionRef.unid) {
        if(logger.isDebugEnabled) logger.debug("${doorState.logPrefix}skipDueToFilter=true for Partition not matching ${doorState.partitionRef}")
        return true
      }
    }
    if(o is Dev) {
      val devType = o.devType
      if(devType != DevType.DOOR && devType != DevType.CONTROLLED_AREA) {
        if(logger.isDebugEnabled) logger.debug("${doorState.logPrefix}skipDueToFilter=true for devType=$devType")
        return true
      }
      if(devType != DevType.CONTROLLED_AREA) {
        val doorUnid = checkNotNull(doorState.doorRef.unid) { "DoorState has null doorUnid" }
        //walk up the physical parents looking for this door
        var cur: Dev? = o
        var doorOrDescendant = false
        while(cur != null) {
          if(NullSafe.equals(doorUnid, cur.unid)) {
            doorOrDescendant = true
            break
          }
          cur = cur.physicalParent
        }
        if(!doorOrDescendant) {
          if(logger.isDebugEnabled) logger.debug("${doorState.logPrefix}skipDueToFilter=true for ${DevRef(o)}: !doorOrDescendant")
          return true
        }
      }
    }
    return false
  }

  private fun buildSyncUpdateSpecUpdate(linkedSyncObjTypes: Set<SyncObjType>?, o: IntUnique): SyncUpdateSpec {
    val objRemoteTag = if(o is BioSampleData) {
      buildBioSampleDataRemoteTag(o)
    } else null

    val spec = SyncUpdateSpec.buildUpdate(o, objRemoteTag, null)
    if(spec.objType == SyncObjType.CRED && linkedSyncObjTypes != null &&
      linkedSyncObjTypes.contains(SyncObjType.CRED_HOLDER)) {
      val cred = o as Cred
      if(cred.credHolder != null) {
        spec.children = ArrayList()
        spec.children.add(SyncUpdateSpec.buildUpdate(cred.credHolder, null, null))
      }
    }
    return spec
  }

  private fun buildBioSampleDataRemoteTag(bioSampleData: BioSampleData): String? {
    val bioSample = bioSampleData.sample ?: return null
    val cred = bioSample.cred ?: return null
    val pin = deviceSidePinForCred(cred) ?: return null

    val remoteTag = when (bioSample.format) {
      BioFormat.SIMPLE_FACE -> "BIODATA:$pin:9"
      BioFormat.PRO_FACE -> "BIODATA:$pin:10"
      else -> when (bioSample.technology) {
        BioTechnology.SUPREMA_EYED -> "BIO:$pin:9"
        BioTechnology.ZKFACE_EYED -> "BIO:$pin:10"
        BioTechnology.ZKFPM_EYED -> {
          val aspect = bioSample.aspect ?: return null
          val fingerId = BioAspectMapping.aspectToFingerId(aspect,
            bioSample.duress ?: false) ?: return null
          "FP:$pin:$fingerId"
        }
        BioTechnology.ZKCARD -> "BIO:$pin:2"
        BioTechnology.ZKID -> "BIO:$pin:3"
        BioTechnology.PIN -> "BIO:$pin:4"
        BioTechnology.CARD13 -> "BIO:$pin:5"
        BioTechnology.EM -> "BIO:$pin:7"
        BioTechnology.BT -> "BIO:$pin:6"
        BioTechnology.WIEGAND -> "BIO:$pin:8"
        else -> null
      }
    }

    return remoteTag
  }

  private fun createHolidayRemoteTag(holidays: List<Holiday>): String {
    return holidays.joinToString(",") { "${it.beginYear};${it.holiday.toShortDayOfMonthString()};${it.loopHoliday}" }
  }
}
