package z9.drivers.zkteco.omni

import java.io.File
import java.io.FileNotFoundException
import java.util.LinkedHashSet
import java.util.concurrent.TimeUnit
import org.hibernate.criterion.Restrictions
import z9.config.SoftwareUpdateConfig
import z9.db.DbFacade
import z9.db.devstatedelta.CommEncryptionStateDelta
import z9.db.devstatedelta.CommStateDelta
import z9.db.devstatedelta.DataDelta
import z9.drivers.DoorOfflineException
import z9.drivers.DriverBase
import z9.drivers.RoundRobinScheduledExecutorService
import z9.drivers.apisync.DriverManagedStateDistributor
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.om.ObjPropertyAuto
import z9.om.dev.Dev
import z9.om.dev.DevMod
import z9.om.dev.DevPlatform
import z9.om.dev.DevType
import z9.om.dev.state.CommEncryptionState
import z9.om.dev.state.CommState
import z9.om.dev.state.DevAspect
import z9.om.dev.types.Controller
import z9.om.evt.EvtAccountRef
import z9.om.evt.EvtDevRef
import z9.presentation.SoftwareVersion

/**
 * ZKTeco "Omni" access controller driver.
 */
@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
class ZkOmniDriver : DriverBase() {

    @Volatile
    private var stopping: Boolean = false

    private var executor: RoundRobinScheduledExecutorService? = null

    private lateinit var doorStatesBackingStore: DoorStatesBackingStore

    private lateinit var driverManagedStateDistributor: DriverManagedStateDistributor

    /**
     * Retrieve states for all known doors.
     */
    inner class PeriodicDevStateRunnable : Runnable {
        override fun run() {
            try {
                runSafe()
            } catch (e: Exception) {
                logger.error(e, e)
            }

            executor?.schedule(null, PeriodicDevStateRunnable(), 15, TimeUnit.MINUTES)
        }

        /**
         * The run action that may throw [Exception].
         */
        private fun runSafe() {
            val dss = LinkedHashSet<Pair<EvtDevRef, EvtAccountRef?>>()

            dbFacade.openSession().let {
                try {
                    val result = it
                            .createCriteria(Controller::class.java)
                            .add(Restrictions.`in`(ObjPropertyAuto.Controller.devMod.propertyName,
                                    listOf(DevMod.DOOR_ZK_OMNI, DevMod.DOOR_ZK_OMNI_AC20, DevMod.DOOR_ZK_OMNI_AC30)))
                            .list() as List<Controller>

                    result.forEach {
                        val pair = Pair(EvtDevRef(it as Dev),
                                if (null == it.account) null else EvtAccountRef(it.account))
                        dss.add(pair)
                    }
                } finally {
                    dbFacade.closeSession(it)
                }
            }

            val operation = "PeriodicDevStateRunnable"
            dss.forEach {
                // Claim the device
                if (!driverManagedStateDistributor.claim(it.first, operation)) {
                    return@forEach
                }

                val logPrefix = DriverBase.logPrefix(it.first, it.second)
                executor!!.submit(
                        it.first.getUnid(),
                        logPrefix,
                        DevStateRunnable_SingleDoor(it.first, logPrefix))
            }
        }
    }

    /**
     * Marks the Omni API placeholder controllers as online and encrypted, with the current software version.
     */
    inner class InitialDevStateRunnable : Runnable {
        override fun run() {
            try {
                runSafe()
            } catch (e: Exception) {
                logger.error(e, e)
            }
        }

        /**
         * The run action that may throw [Exception].
         */
        private fun runSafe() {
            dbFacade.openSession().let {
                try {
                    val devs = it
                            .createCriteria(Controller::class.java)
                            .add(Restrictions.eq(ObjPropertyAuto.Controller.devMod.propertyName,
                                    DevMod.IO_CONTROLLER_ZK_OMNI_API_PLACEHOLDER))
                            .list() as List<Controller>

                    for (controller in devs) {
                        dbFacade
                                .changeDevAspectState(
                                        "",
                                        it,
                                        controller,
                                        CommStateDelta(CommState.ONLINE),
                                        CommEncryptionStateDelta(CommEncryptionState.ENCRYPTED),
                                        DataDelta(DevAspect.SOFTWARE_VERSION, SoftwareVersion.VERSION)
                                )
                    }

                    DbFacade.flushAndCommitIfTransactionActive(it)
                } finally {
                    dbFacade.closeSession(it)
                }
            }
        }
    }

    enum class VlBioPushMode {
        BIOPHOTO_ONLY,
        BIODATA_ONLY
    }

    /**
     * A task that represents SoftwareUpdate operation on a door.
     *
     * The handler reads the file from disk, computes its MD5 checksum, and
     * sets an [UpgradeCommand] as the door's pending upgrade command.
     *
     * The actual command transmission to the door does not occur in this handler.
     */
    inner class DoorSoftwareUpdateTask(
        private val doorRef: EvtDevRef,
        val logPrefix: String,
        val softwareUpdateUnid: Int,
        val filename: String,
        val versionNumber: String?,
        val customPath: String?,
        val devPlatform: DevPlatform?,
        val devType: DevType?,
        val devMod: DevMod?,
    ) : Runnable {

        override fun run() {
            if (stopping) {
                return
            }

            val operation = "DoorSoftwareUpdateTask"
            if (!driverManagedStateDistributor.claim(doorRef, operation)) {
                logger.info(logPrefix + operation + ": not claimed: " + doorRef)
                return
            }

            try {
                val doorState = this@ZkOmniDriver.getOnlineDoorStateByUnid(doorRef.unid)

                // a previous pending command that has not been transmitted yet is overwritten here
                if (doorState.pendingUpgradeCommand != null) {
                    logger.warn(doorState.logPrefix + operation + ": pendingUpgradeCommand already set to " + doorState.pendingUpgradeCommand + "; replacing with new bundle")
                }

                val file = resolveSoftwareUpdateFile()

                val size = file.length()
                val md5 = java.io.FileInputStream(file).use { 
                    org.apache.commons.codec.digest.DigestUtils.md5Hex(it) 
                }

                val url = "softwareUpdate-" + softwareUpdateUnid

                val cmd = UpgradeCommand(
                    0,
                    md5,
                    size,
                    url
                )
                // mark this command as originating from a SoftwareUpdate
                cmd.softwareUpdateUnid = softwareUpdateUnid

                doorState.pendingUpgradeCommand = cmd

                doorState.lastIssuedUpgradeVersionNumber = versionNumber

                logger.info(doorState.logPrefix
                    + operation + ": queued UPGRADE command for"
                    + " SoftwareUpdate.unid=" + softwareUpdateUnid
                    + " file=" + file.path
                    + " size=" + size
                    + " md5=" + md5
                    + " url=" + url)

                doorStatesBackingStore.put(doorState)
            } catch (e: DoorOfflineException) {
                logger.info(logPrefix + operation + ": doorRef=" + doorRef + ": " + e)
            } catch (e: Exception) {
                logger.warn(logPrefix + operation + ": doorRef=" + doorRef + ": " + e, e)
            } finally {
                driverManagedStateDistributor.release(doorRef, operation)
            }
        }

        /**
         * Resolves the on-disk file for a SoftwareUpdate using
         * the configured [SoftwareUpdateConfig.softwareUpdatePath] and a
         * derived or custom relative path.
         */
        private fun resolveSoftwareUpdateFile(): File {
            val softwareUpdatePath: String = daemonGlobals!!.daemonConfig.softwareUpdateConfig?.softwareUpdatePath ?: "swupdates"
            val folderRoot = softwareUpdatePath

            val relativePath: String = if (customPath.isNullOrBlank()) {
                defaultPath()
            } else {
                customPath
            }

            val file = File(
                File(folderRoot, relativePath),
                filename)

            if (!file.isFile) {
                throw FileNotFoundException("SoftwareUpdate file not found on disk: ${file.absolutePath}")
            }

            return file
        }

        /**
         * Relative path built from the platform, type and mod ordinals (0 when not set).
         */
        private fun defaultPath(): String {
            val pp: Int = devPlatform?.ordinal ?: 0
            val pt: Int = devType?.ordinal ?: 0
            val pm: Int = devMod?.ordinal ?: 0

            return "" + pp + File.separator + pt + File.separator + pm
        }
    }

}
