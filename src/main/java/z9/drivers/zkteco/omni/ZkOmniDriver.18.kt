package z9.drivers.zkteco.omni

import kotlin.jvm.JvmStatic
import z9.db.DbChange
import z9.db.DbFacade
import z9.drivers.DoorOfflineException
import z9.drivers.DriverBase
import z9.drivers.apisync.DriverManagedStateDistributor
import z9.drivers.zkteco.omni.om.records.Holiday
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.om.cred.Cred
import z9.om.dev.DevMod
import z9.om.dev.DevPlatform
import z9.om.evt.EvtDevRef

@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
class ZkOmniDriver: DriverBase() {

    @Volatile
    private var stopping: Boolean = false

    private lateinit var doorStatesBackingStore: DoorStatesBackingStore

    private lateinit var driverManagedStateDistributor: DriverManagedStateDistributor

    companion object {
        val PLATFORM: DevPlatform = DevPlatform.ZK_OMNI

        /**
         * The `DevMod` that maps to this driver.
         */
        val doorDevMod: DevMod = DevMod.DOOR_ZK_OMNI

        val syncStateTrackerDevPlatform: DevPlatform = DevPlatform.ZK_OMNI

        var doorDisableEncryptionDefault = false
            private set

        @JvmStatic
        var MULTI_CARD_USER_MODE_ENABLED: Boolean = true

        @JvmStatic
        var VL_BIO_PUSH_MODE = VlBioPushMode.BIOPHOTO_ONLY

        val DATE_FORMAT_OPTION = ZkOmniDateFormat.DateFormatOption.DISABLED

        /**
         * The pin the device uses for the cred: the cred holder's unid in multi-card user mode,
         * otherwise the cred's own unid.
         */
        @JvmStatic
        fun deviceSidePinForCred(cred:Cred): Int? {
            return if (MULTI_CARD_USER_MODE_ENABLED) {
                cred.credHolder?.unid
            } else {
                cred.unid   // the pin is the cred
            }
        }
    }

    enum class VlBioPushMode {
        BIOPHOTO_ONLY,
        BIODATA_ONLY,
    }

    private fun createHolidayRemoteTag114(it: Holiday):CharSequence {
        return "${it.holiday}:${it.holidayType}"
    }

    inner class ControllerResync_singleDevRunnable(
        private val controllerUnid : Int,
    ): Runnable {
        override fun run() {
            if (stopping) {
                return
            }
            controllerResync_singleDev_correctThread(controllerUnid)
        }
    }

    inner class DbChangesRunnable(
        private val changes        : List<DbChange>,
    ): Runnable {
        override fun run() {
            try{
                runSafe()
            } catch(ex: Exception) {
                logger.error(ex, ex)
            }
        }

        private fun runSafe() {
            onDbChanges_CorrectThread(changes)
        }
    }

    inner class DevStateRunnable_SingleDoor(
        private val doorRef   : EvtDevRef,
        private val logPrefix : String,
    ): Runnable {
        override fun run() {
            try {
                runSafe()
            } catch(ex: Exception) {
                logger.error(ex, ex)
            }
        }

        private fun runSafe() {
            val operation = "DevStateRunnable_SingleDoor"
            // only renews an existing claim; does not take a new one
            if (!driverManagedStateDistributor.renew(doorRef, operation)) {
                logger.warn(logPrefix + "DevStateRunnable_SingleDoor: not claimed: " + doorRef)
                return
            }
            try {
                val session = dbFacade.openSession()
                try {
                    val doorState = doorStatesBackingStore.get(doorRef.unid)
                    if (doorState != null) {
                        updateDoorDevState(doorState, session)
                        doorStatesBackingStore.update(doorState)
                    }
                    DbFacade.flushAndCommitIfTransactionActive(session)
                } finally {
                    dbFacade.closeSession(session)
                }
            } finally {
                driverManagedStateDistributor.release(doorRef, operation)
            }
        }
    }

    inner class DoorMomentaryUnlockTask(
        private val doorRef : EvtDevRef,
        val logPrefix       : String,
    ): Runnable {
        override fun run() {
            if (stopping) {
                return
            }
            val operation = "DoorMomentaryUnlockTask"
            if (!driverManagedStateDistributor.claim(doorRef, operation)) {
                logger.info(logPrefix + "DoorMomentaryUnlockTask: not claimed: " + doorRef)
                return
            }
            try {
                val doorState = getOnlineDoorStateByUnid(doorRef.unid)
                if (doorState.pendingControlDeviceCommand != null) {
                    logger.warn(doorState.logPrefix
                            + "DoorMomentaryUnlockTask: pendingControlDeviceCommand already set to "
                            + doorState.pendingControlDeviceCommand)
                }
                val command = ControlDeviceCommand(0, "01010105")
                doorState.pendingControlDeviceCommand = command
                logger.info(doorState.logPrefix + "DoorMomentaryUnlockTask: setting pending command: " + command)
                doorStatesBackingStore.put(doorState)
            } catch (e: DoorOfflineException) {
                logger.info(logPrefix + "DoorMomentaryUnlockTask: doorRef=" + doorRef + ": " + e)
            } catch (e: Exception) {
                logger.warn(logPrefix + "DoorMomentaryUnlockTask: doorRef=" + doorRef + ": " + e, e)
            } finally {
                driverManagedStateDistributor.release(doorRef, operation)
            }
        }
    }

    inner class DoorReboot_singleDevRunnable(
        private val doorRef : EvtDevRef,
        val logPrefix       : String,
    ): Runnable {
        override fun run() {
            if (stopping) {
                return
            }
            val operation = "DoorReboot_singleDevRunnable"
            if (!driverManagedStateDistributor.claim(doorRef, operation)) {
                logger.info(logPrefix + "DoorReboot_singleDevRunnable: not claimed: " + doorRef)
                return
            }
            try {
                val doorState = getOnlineDoorStateByUnid(doorRef.unid)
                doorReboot_singleDev_correctThread(doorState)
                doorStatesBackingStore.put(doorState)
            } catch (e: Exception) {
                logger.warn(logPrefix + "doorReboot_singleDev_correctThread: " + e)
            } finally {
                driverManagedStateDistributor.release(doorRef, operation)
            }
        }
    }

    inner class DoorResync_singleDevRunnable(
        val doorRef   : EvtDevRef,
        val logPrefix : String,
    ): Runnable {
        override fun run() {
            if (stopping) {
                return
            }
            val operation = "DoorResync_singleDevRunnable"
            if (!driverManagedStateDistributor.claim(doorRef, operation)) {
                logger.info(logPrefix + "DoorResync_singleDevRunnable: not claimed: " + doorRef)
                return
            }
            try {
                val doorState = doorStatesBackingStore.get(doorRef.unid)
                if (doorState == null) {
                    logger.warn(logPrefix + "DoorResync_singleDevRunnable: No DoorState for " + doorRef)
                    return
                }
                doorResync_singleDev_correctThread(doorState)
                doorStatesBackingStore.put(doorState)
            } finally {
                driverManagedStateDistributor.release(doorRef, operation)
            }
        }
    }
}
