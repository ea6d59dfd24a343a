package z9.drivers.zkteco.omni

import io.javalin.Javalin
import io.javalin.apibuilder.ApiBuilder
import io.javalin.http.Context
import io.javalin.http.ExceptionHandler
import java.io.File
import java.io.FileNotFoundException
import java.util.Date
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.concurrent.TimeUnit
import kotlin.jvm.JvmStatic
import net.jcip.annotations.GuardedBy
import org.apache.logging.log4j.Logger
import org.eclipse.jetty.server.ConnectionFactory
import org.eclipse.jetty.server.HttpConfiguration
import org.eclipse.jetty.server.HttpConnectionFactory
import org.eclipse.jetty.server.SecureRequestCustomizer
import org.eclipse.jetty.server.ServerConnector
import org.eclipse.jetty.server.SslConnectionFactory
import org.eclipse.jetty.util.ssl.SslContextFactory
import org.hibernate.Session
import org.hibernate.criterion.Restrictions
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import z9.config.SoftwareUpdateConfig
import z9.config.WebServerConfig
import z9.config.ZkOmniDriverConfig
import z9.daemon.Z9DaemonGlobals
import z9.db.DbChange
import z9.db.DbChangeOp
import z9.db.DbFacade
import z9.db.EvtBuilder
import z9.db.SessionHolder
import z9.db.commondata.CommonCredTemplates
import z9.db.devstatedelta.ActivityStateDelta
import z9.db.devstatedelta.BatteryStateDelta
import z9.db.devstatedelta.CommEncryptionStateDelta
import z9.db.devstatedelta.CommOfflineReasonDelta
import z9.db.devstatedelta.CommStateDelta
import z9.db.devstatedelta.DataDelta
import z9.db.devstatedelta.DevAspectStateDelta
import z9.db.devstatedelta.ExternalStateDelta
import z9.db.devstatedelta.PowerStateDelta
import z9.db.devstatedelta.TamperStateDelta
import z9.drivers.DoorOfflineException
import z9.drivers.DriverBase
import z9.drivers.RoundRobinScheduledExecutorService
import z9.drivers.SkipDomainObjectException
import z9.drivers.UnconvertableDomainObjectException
import z9.drivers.access.AccessTransaction
import z9.drivers.apisync.ApiSyncTaskElement
import z9.drivers.apisync.DriverManagedStateDistributor
import z9.drivers.diagnostics.HealthCheckHandler
import z9.drivers.redis.LocalSerializingCacheImpl
import z9.drivers.sync.SyncActionType
import z9.drivers.sync.SyncStateTracker
import z9.drivers.sync.SyncUpdateSpec
import z9.drivers.zkteco.omni.om.ClientConfiguration
import z9.drivers.zkteco.omni.om.CommaSeparatedFormDataDeserializer
import z9.drivers.zkteco.omni.om.DeviceCmd
import z9.drivers.zkteco.omni.om.InitializeResponse
import z9.drivers.zkteco.omni.om.PropertiesSerializer
import z9.drivers.zkteco.omni.om.records.BioData
import z9.drivers.zkteco.omni.om.records.BioDataApiUpdate
import z9.drivers.zkteco.omni.om.records.BioDataDelete
import z9.drivers.zkteco.omni.om.records.BioPhoto
import z9.drivers.zkteco.omni.om.records.BioPhotoApiUpdate
import z9.drivers.zkteco.omni.om.records.BioPhotoDelete
import z9.drivers.zkteco.omni.om.records.FirstCard
import z9.drivers.zkteco.omni.om.records.FirstCardDelete
import z9.drivers.zkteco.omni.om.records.Holiday
import z9.drivers.zkteco.omni.om.records.HolidayDelete
import z9.drivers.zkteco.omni.om.records.MulCardCredApiUpdate
import z9.drivers.zkteco.omni.om.records.MulCardUser
import z9.drivers.zkteco.omni.om.records.MultiMCardDelete
import z9.drivers.zkteco.omni.om.records.RealTimeState
import z9.drivers.zkteco.omni.om.records.RecordDeserializer
import z9.drivers.zkteco.omni.om.records.RtLog
import z9.drivers.zkteco.omni.om.records.TemplateV10
import z9.drivers.zkteco.omni.om.records.TemplateV10ApiUpdate
import z9.drivers.zkteco.omni.om.records.TemplateV10Delete
import z9.drivers.zkteco.omni.om.records.TimeZone
import z9.drivers.zkteco.omni.om.records.TimeZoneDelete
import z9.drivers.zkteco.omni.om.records.UserTuple
import z9.drivers.zkteco.omni.om.records.WGFormat
import z9.drivers.zkteco.omni.om.records.WGFormatDelete
import z9.license.LicenseFacade
import z9.meta.ObjectModel
import z9.meta.intermediate.ObjRef
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.om.AccountLinked
import z9.om.IntUnique
import z9.om.ObjPropertyAuto
import z9.om.Partitioned
import z9.om.cred.Cred
import z9.om.cred.CredTemplate
import z9.om.cred.bio.BioAspect
import z9.om.cred.bio.BioFormat
import z9.om.cred.bio.BioSample
import z9.om.cred.bio.BioSampleData
import z9.om.cred.bio.BioSampleSource
import z9.om.cred.bio.BioTechnology
import z9.om.cred.dataformat.binary.BinaryFormat
import z9.om.cred.priv.CredPrivBinding
import z9.om.cred.priv.Priv
import z9.om.cred.priv.RolePrivBinding
import z9.om.credholder.CredHolder
import z9.om.dev.ApbMethod
import z9.om.dev.Dev
import z9.om.dev.DevMod
import z9.om.dev.DevPlatform
import z9.om.dev.DevType
import z9.om.dev.MultiCredDoorAccessRestriction
import z9.om.dev.actions.DoorMomentaryUnlockDevActionParams
import z9.om.dev.actions.SoftwareUpdateDevActionParams
import z9.om.dev.state.ActivityState
import z9.om.dev.state.BatteryState
import z9.om.dev.state.CommEncryptionState
import z9.om.dev.state.CommOfflineReason
import z9.om.dev.state.CommState
import z9.om.dev.state.DevAspect
import z9.om.dev.state.PowerState
import z9.om.dev.state.TamperState
import z9.om.dev.types.Controller
import z9.om.dev.types.Door
import z9.om.evt.EvtAccountRef
import z9.om.evt.EvtCode
import z9.om.evt.EvtDevRef
import z9.om.sched.Hol
import z9.om.sched.HolType
import z9.om.sched.Sched
import z9.om.softwareupdate.SoftwareUpdate
import z9.om.sync.SyncDestinationType
import z9.om.sync.SyncObjSubType
import z9.om.sync.SyncObjType
import z9.om.sync.SyncStateElement
import z9.platform.DevPlatformMgr
import z9.platform.zkteco.omni.ZkOmniSoftwareUpdateFilenameParser
import z9.presentation.SoftwareVersion
import z9.tools.Z9HealthCheck
import z9.util.Bytes
import z9.util.KeystoreUtil
import z9.util.Logging
import z9.util.NullSafe
import z9.util.UnobfuscatedLoggerFactory
import z9.webserver.HttpStatusCodeException
import z9.webserver.ServiceUnavailableException
import z9.xml.ControllerRef
import z9.xml.DevRef
import z9.xml.DoorRef
import z9.xml.PrivRef

/**
 * File-level logger shared by the four exception handler objects below and by ZkOmniDriver, which
 * also hands it to DriverBase through the constructor.
 */
private val logger: Logger =
    UnobfuscatedLoggerFactory.getLogger(ZkOmniDriver::class.java, "z9.drivers.zkteco.omni", "ZkOmniDriver")
/**
 * Placeholder id given to every command when it is queued on a DoorState. doHandleGetRequest
 * replaces it with doorState.commandId at the moment the command is drained and then increments
 * the counter, so ids follow the order in which commands are actually sent. For example, with
 * doorState.commandId at 17, a drained GET OPTIONS goes out as 17 and the door's counter becomes
 * 18.
 */
private const val COMMAND_ID_TO_BE_SET_LATER = 0
/**
 * Delay, in minutes, of the device-state refresh. start() schedules the first
 * PeriodicDevStateRunnable after this delay, and each run schedules the next one with the same
 * delay at its end. Runs are therefore spaced by this delay plus the duration of the run itself.
 */
private const val PERIODIC_DEV_STATE_INTERVAL_MINUTES = 15
/**
 * Window in which the last ping, push or initialization counts as online in updateDoorDevState: 15
 * * 60 * 1000 = 900000 ms. A door whose lastPing is 14 minutes old is reported ONLINE. At 16
 * minutes it is reported OFFLINE, with no offline reason and no encryption state.
 */
private const val REPORT_LOCK_ONLINE_IF_SEEN_RECENTLY_MS = 15 * 60 * 1000L
/**
 * Door1InTimeAPB value sent when the door uses door-level timed anti-passback but its
 * apbTimedDuration is null. Every other anti-passback setup targets 0.
 */
private const val DEFAULT_APB_DURATION_SECONDS = 60

/**
 * Prefix of the firmware URL placed in an UPGRADE command. DoorSoftwareUpdateTask appends the
 * SoftwareUpdate unid, so unid 42 becomes softwareUpdate-42. handleGetFile strips the prefix and
 * parses the rest back to 42 before it serves the file, so both sides depend on this one value.
 */
const val URL_PREFIX = "softwareUpdate-"

/**
 * Value of the querydata type parameter that routes a POST to doHandlePostQueryData_TableData. Any
 * other type, or none, is handled as a GET OPTIONS reply.
 */
private const val QUERY_DATA_TYPE_TABLE_DATA = "tabledata"

/**
 * Registered on the HTTPS server for HttpStatusCodeException. It logs the path at info level and
 * answers with the exception's own status code and an empty body, so an expected refusal leaves no
 * stack trace in the log.
 */
internal object HttpsStatusCodeExceptionHandler : ExceptionHandler<HttpStatusCodeException> {
    override fun handle(e: HttpStatusCodeException, ctx: Context) {
        logger.info("${ctx.path()}: $e")
        ctx.status(e.statusCode)
    }
}

/**
 * Catch-all for the HTTPS server. Any other exception thrown by a route is logged with its stack
 * trace and answered with 500 and a fixed text, so the exception message never goes back to the
 * device.
 */
internal object HttpsUnhandledExceptionHandler : ExceptionHandler<Exception> {
    override fun handle(e: Exception, ctx: Context) {
        logger.error("Unhandled exception at ${ctx.path()}: ${e.message}", e)
        ctx.status(500).result("An unexpected error occurred")
    }
}

/**
 * Plain-HTTP counterpart of HttpsStatusCodeExceptionHandler, with identical behaviour. start()
 * registers one pair of handlers or the other, depending on useHttps.
 */
internal object HttpStatusCodeExceptionHandler : ExceptionHandler<HttpStatusCodeException> {
    override fun handle(e: HttpStatusCodeException, ctx: Context) {
        logger.info("${ctx.path()}: $e")
        ctx.status(e.statusCode)
    }
}

/**
 * Plain-HTTP counterpart of HttpsUnhandledExceptionHandler. It logs with the stack trace and
 * answers 500 with the same fixed text.
 */
internal object HttpUnhandledExceptionHandler : ExceptionHandler<Exception> {
    override fun handle(e: Exception, ctx: Context) {
        logger.error("Unhandled exception at ${ctx.path()}: ${e.message}", e)
        ctx.status(500).result("An unexpected error occurred")
    }
}

/**
 * ZKTeco "Omni" access controller driver.
 */
@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
class ZkOmniDriver : DriverBase(logger) {
    /**
     * Set by stop() on the caller's thread and read by tasks on the executor threads, hence
     * volatile. The resync, unlock, reboot and software update tasks return at once when it is
     * true.
     */
    @Volatile private var stopping: Boolean = false
    /**
     * Created in start() and null until then. stop() checks it before stopping the server.
     */
    private var javalin: Javalin? = null
    /**
     * Runs all background work. Tasks are submitted with the device unid, or null for driver-wide
     * work, as the first argument. It is null until start(), which is why stop(), join() and
     * getThreads() test it first.
     */
    private var executor: RoundRobinScheduledExecutorService? = null
    /**
     * Shared by all requests to turn InitializeResponse and ClientConfiguration objects into the
     * plain-text bodies sent to the devices.
     */
    private val propertiesSerializer: PropertiesSerializer = PropertiesSerializer()
    /**
     * Shared parser for the records the devices upload: real-time logs and states, fingerprint
     * templates, photos and biodata.
     */
    private val recordDeserializer: RecordDeserializer = RecordDeserializer()
    /**
     * Sync types walked by doHandleGetRequest, in this order, and the order matters. HOL_TYPE
     * fills holTypeSlotMap before HOL and SCHED read it, and SCHED fills timezoneSlotMap before
     * CRED looks up its schedule's slot, so within one poll the referenced slots already exist.
     * When a schedule has no slot yet, the CRED conversion falls back to
     * resolveSlotForUnpushedSched.
     */
    private val syncObjTypes: Array<SyncObjType>
    /**
     * Subtypes this driver sends. An object whose SyncObjSubType is known but not listed here is
     * skipped in doHandleGetRequest. An object for which forObjectIfSyncObj returns null passes
     * this check.
     */
    private val syncObjSubTypes: Set<SyncObjSubType>
    /**
     * Per-type cap on the sync elements fetched per poll, passed as max to the SyncStateTracker
     * queries. A type missing from the map passes -1. With CRED at 100, a change touching 250
     * credentials reaches the device over at least three polls.
     */
    private val maxChanges: Map<SyncObjType, Int>
    /**
     * The polled types plus their linked types, built once by buildSyncObjTypesWithLinked. With
     * the list above, this is the seven polled types plus CRED_HOLDER.
     */
    private val syncObjTypesWithLinked: Set<SyncObjType>
    init {
        syncObjTypes = arrayOf<SyncObjType>(
            SyncObjType.DATA_FORMAT,
            SyncObjType.HOL_TYPE,
            SyncObjType.HOL,
            SyncObjType.SCHED,
            SyncObjType.PRIV,
            SyncObjType.CRED,
            SyncObjType.BIO_SAMPLE_DATA
        )
        syncObjSubTypes = setOf<SyncObjSubType>(
            SyncObjSubType.CRED_DOOR,
            SyncObjSubType.DATA_FORMAT_BINARY,
        )
        maxChanges = mapOf<SyncObjType, Int>(
            SyncObjType.DATA_FORMAT to 50,
            SyncObjType.HOL_TYPE to 3,
            SyncObjType.HOL to 100,
            SyncObjType.SCHED to 50,
            SyncObjType.PRIV to 50,
            SyncObjType.CRED to 100,
            SyncObjType.CRED_HOLDER to 100,
            SyncObjType.BIO_SAMPLE_DATA to 50,
        )
        // Has to follow the assignment of syncObjTypes, because Kotlin runs property initializers
        // and init blocks in textual order.
        syncObjTypesWithLinked = buildSyncObjTypesWithLinked(syncObjTypes)
    }
    /**
     * These lateinit fields are assigned in start(). Reading one before then throws, so no handler
     * or task may run before start() has set them.
     */
    private lateinit var doorStatesBackingStore: DoorStatesBackingStore
    private lateinit var driverManagedStateDistributor: DriverManagedStateDistributor
    private lateinit var healthCheckHandler: HealthCheckHandler

    /**
     * Serial numbers of unknown devices already reported, each with its count. It is guarded by
     * synchronizing on the map itself in handleUnknownDoor. Entries are added only while fewer
     * than MAX_UNKNOWN_SERIAL_NUMBERS_TO_REPORT_TOTAL reports have been made, so the map never
     * holds more than 500 keys.
     */
    @GuardedBy("unknownSerialNumbers")
    private val unknownSerialNumbers: HashMap<String, Int> = HashMap()
    /**
     * Number of unknown serial numbers reported since start. It is read and written only inside
     * the synchronized block of handleUnknownDoor.
     */
    private var unknownSerialNumbersReported: Int = 0
    /**
     * Lifetime cap on unknown-door reports. After it is reached, new unknown serial numbers are
     * only traced.
     */
    private val MAX_UNKNOWN_SERIAL_NUMBERS_TO_REPORT_TOTAL = 500

    /**
     * objVersion recorded for a schedule whose timezone slot was reserved by
     * resolveSlotForUnpushedSched before the schedule itself was pushed. The same value -1 is what
     * applyPrivChange writes to rewind a credential so it is pushed again.
     */
    private val SCHED_PLACEHOLDER_OBJ_VERSION = -1

    /**
     * Checks the platform license before any server or thread is started. A failed check throws,
     * and the driver stays unstarted.
     */
    override fun run(daemonGlobals: Z9DaemonGlobals, threadGroup: ThreadGroup) {
        LicenseFacade.verifyDevPlatformForDriver(PLATFORM)
        start(daemonGlobals, threadGroup)
    }

    /**
     * The globals, database facade, door state store and claim distributor are assigned first,
     * because every route handler uses them. Then the web server is built and started, the
     * executor is created, the enabled doors are loaded, and the initial and periodic device-state
     * tasks are queued. Doors are loaded only after the server is listening, so a request that
     * arrives first finds no DoorState and most handlers answer it with 503.
     */
    internal fun start(daemonGlobals: Z9DaemonGlobals, threadGroup: ThreadGroup) {
        DevPlatformMgr.verifyDevPlatformsContains(PLATFORM)

        this.daemonGlobals = daemonGlobals
        this.dbFacade = DbFacade(logger, daemonGlobals)
        this.healthCheckHandler = daemonGlobals.healthCheckHandler
        // Fall back to a local cache when no distributed cache is available.
        val distributedCache = daemonGlobals.driverCoordinator.distributedCache ?: LocalSerializingCacheImpl()
        // Door states live in this store rather than in a field of the driver. That is why every
        // handler reads a DoorState, changes it, and writes it back with update() or put().
        this.doorStatesBackingStore = DoorStatesBackingStoreImpl_DistributedCache(distributedCache)

        // Claims from this distributor are taken per door around each request and task, and
        // released in finally blocks.
        driverManagedStateDistributor = daemonGlobals.driverCoordinator.getDriverManagedStateDistributor(PLATFORM, this.javaClass.name)

        val daemonConfig = daemonGlobals.daemonConfig
        // A missing Omni section falls back to a default ZkOmniDriverConfig, so the server still
        // starts with default web settings.
        val omniDriverConfig = daemonConfig.zkOmniDriverConfig ?: ZkOmniDriverConfig()
        val webServerConfig = omniDriverConfig.webServerConfig
        // A listenPort of 0 means unset and selects 7100. healthCheck() repeats the same rule to
        // build its probe URL.
        val listenPort = if (webServerConfig.listenPort != 0) webServerConfig.listenPort else 7100
        val scheme: String
        if (webServerConfig.isUseHttps) {
            scheme = "https"
            // HTTPS needs both a keystore config and a keystore path. If either is missing,
            // start() throws before anything is listening.
            val keystoreConfig = webServerConfig.keystoreConfig ?: throw Exception("useHttps=true, but no keystoreConfig")
            val keystoreFilepath = keystoreConfig.keystore ?: throw Exception("useHttps=true, but no keystore")
            // Creates the keystore when the file is absent, so the SSL factory below can read it
            // on a first start.
            KeystoreUtil.generateKeystoreIfMissing(keystoreConfig)
            val sslContextFactory = SslContextFactory.Server()
            sslContextFactory.setKeyStorePath(keystoreFilepath) // set keystore
            sslContextFactory.setKeyStorePassword(keystoreConfig.keystorePassword) // set keystore password
            val httpConfig = HttpConfiguration()
            httpConfig.setSecureScheme("https")
            httpConfig.setSecurePort(listenPort)
            val customizer = SecureRequestCustomizer()
            // With the SNI host check off, Jetty does not reject a request whose SNI host name
            // does not match the selected certificate.
            customizer.setSniHostCheck(false)
            httpConfig.addCustomizer(customizer)
            javalin = Javalin.create { javalinConfig ->
                javalinConfig.startup.showJavalinBanner = false
                javalinConfig.jetty.port = listenPort
                // Adds a connector that chains TLS to HTTP/1.1, using the secure scheme and port
                // configured above.
                javalinConfig.jetty.addConnector { server, _ ->
                    val factories = arrayOf<ConnectionFactory>(SslConnectionFactory(sslContextFactory, "http/1.1"), HttpConnectionFactory(httpConfig))
                    val sslConnector = ServerConnector(server, *factories)
                    sslConnector.port = listenPort
                    sslConnector
                }
                // All device endpoints live under /iclock. The plain-HTTP branch repeats this
                // table, so a route added in one branch has to be added in the other.
                javalinConfig.routes.apiBuilder {
                    ApiBuilder.path("iclock") {
                        ApiBuilder.path("cdata") {
                            ApiBuilder.get { ctx -> handleGetCData(ctx) }
                            ApiBuilder.post { ctx -> handlePostCData(ctx) }
                        }
                        ApiBuilder.path("registry") { ApiBuilder.post { ctx -> handlePostRegistry(ctx) } }
                        ApiBuilder.path("push") { ApiBuilder.post { ctx -> handlePush(ctx) } }
                        ApiBuilder.path("ping") { ApiBuilder.get { ctx -> handleGetPing(ctx) } }
                        ApiBuilder.path("getrequest") { ApiBuilder.get { ctx -> handleGetRequest(ctx) } }
                        ApiBuilder.path("devicecmd") { ApiBuilder.post { ctx -> handleDeviceCmd(ctx) } }
                        ApiBuilder.path("querydata") { ApiBuilder.post { ctx -> handlePostQueryData(ctx) } }
                        ApiBuilder.path("file") { ApiBuilder.get { ctx -> handleGetFile(ctx) } }
                        ApiBuilder.path("health-check") { ApiBuilder.get { ctx -> handleGetHealthCheck(ctx) } }
                    }
                }
                // An HttpStatusCodeException keeps its own status code. Every other exception
                // becomes a 500 through the catch-all.
                javalinConfig.routes.exception(HttpStatusCodeException::class.java, HttpsStatusCodeExceptionHandler)
                javalinConfig.routes.exception(Exception::class.java, HttpsUnhandledExceptionHandler)
                // Unknown paths are logged with method and query parameters before the 404 reply,
                // which shows what a device asked for that this driver does not serve.
                javalinConfig.routes.error(404) { ctx ->
                    logger.warn("Unhandled request: ${ctx.method()} ${ctx.path()} - ${ctx.queryParamMap()}")
                    ctx.status(404).result("Not found")
                }
            }
        } else {
            // Same routes and handlers as the HTTPS branch, but with no custom connector; the port
            // comes only from javalin.start below.
            scheme = "http"
            javalin = Javalin.create { javalinConfig ->
                javalinConfig.startup.showJavalinBanner = false
                javalinConfig.routes.apiBuilder {
                    ApiBuilder.path("iclock") {
                        ApiBuilder.path("cdata") {
                            ApiBuilder.get { ctx -> handleGetCData(ctx) }
                            ApiBuilder.post { ctx -> handlePostCData(ctx) }
                        }
                        ApiBuilder.path("registry") { ApiBuilder.post { ctx -> handlePostRegistry(ctx) } }
                        ApiBuilder.path("push") { ApiBuilder.post { ctx -> handlePush(ctx) } }
                        ApiBuilder.path("ping") { ApiBuilder.get { ctx -> handleGetPing(ctx) } }
                        ApiBuilder.path("getrequest") { ApiBuilder.get { ctx -> handleGetRequest(ctx) } }
                        ApiBuilder.path("devicecmd") { ApiBuilder.post { ctx -> handleDeviceCmd(ctx) } }
                        ApiBuilder.path("querydata") { ApiBuilder.post { ctx -> handlePostQueryData(ctx) } }
                        ApiBuilder.path("file") { ApiBuilder.get { ctx -> handleGetFile(ctx) } }
                        ApiBuilder.path("health-check") { ApiBuilder.get { ctx -> handleGetHealthCheck(ctx) } }
                    }
                }
                javalinConfig.routes.exception(HttpStatusCodeException::class.java, HttpStatusCodeExceptionHandler)
                javalinConfig.routes.exception(Exception::class.java, HttpUnhandledExceptionHandler)
                javalinConfig.routes.error(404) { ctx ->
                    logger.warn("Unhandled request: ${ctx.method()} ${ctx.path()} - ${ctx.queryParamMap()}")
                    ctx.status(404).result("Not found")
                }
            }
        }
        logger.info("Starting Javalin web server, using " + scheme + ", listening on port " + listenPort)
        // From here on, device requests can arrive on Jetty threads while the rest of start() is
        // still running.
        javalin!!.start(listenPort)

        // One executor thread unless configured otherwise; the debug line reports only counts
        // above one.
        val numExecutorThreads = omniDriverConfig.numExecutorThreads ?: 1
        if (numExecutorThreads > 1) {
            if (logger.isDebugEnabled) logger.debug("numExecutorThreads: " + numExecutorThreads)
        }
        // Created only after the server has started. Route handlers never submit to it; only the
        // background tasks and the public action methods do.
        executor = RoundRobinScheduledExecutorService(threadGroup, "<ZKTeco Omni Driver>", numExecutorThreads)

        // Runs synchronously on the starting thread, before any background task is queued.
        addDoorStates()

        // load initial dev states and execute
        executor!!.submit(null, InitialDevStateRunnable())
        // schedule periodic dev states after 15 minutes
        executor!!.schedule(null, PeriodicDevStateRunnable(), PERIODIC_DEV_STATE_INTERVAL_MINUTES.toLong(), TimeUnit.MINUTES)
    }

    /**
     * Sets the flag first so that queued tasks which test it return. It then stops the server so
     * no new requests arrive, and finally interrupts the executor threads with shutdownNow.
     */
    override fun stop() {
        stopping = true
        if (javalin != null) javalin!!.stop()
        if (executor != null) executor!!.shutdownNow()
    }

    /**
     * Waits up to millis for the executor threads, and returns at once if start() never created
     * the executor.
     */
    override fun join(millis: Int) {
        if (executor != null) executor!!.join(millis)
    }

    /**
     * Null before start(), when there are no threads to report.
     */
    override fun getThreads(): List<Thread>? {
        return if (executor != null) executor!!.allThreads else null
    }

    /**
     * Returns null when the store has no entry for the unid; the request handlers turn that into a
     * 503 reply.
     */
    private fun findDoorStateByUnid(doorUnid: Int): DoorState? {
        return doorStatesBackingStore.get(doorUnid)
    }

    /**
     * Throws a plain Exception, not a DoorOfflineException. Tasks that catch DoorOfflineException
     * separately therefore log a missing DoorState through their generic catch, as a warning.
     */
    private fun getOnlineDoorStateByUnid(doorUnid: Int): DoorState {
        return findDoorStateByUnid(doorUnid) ?: throw Exception("DoorState not found for unid=" + doorUnid)
    }

    /**
     * Chooses which inbound face or palm upload is stored. With BIOPHOTO_ONLY, biodata rows are
     * acknowledged but dropped. With BIODATA_ONLY, face and palm biophoto rows are dropped
     * instead. Dropped rows still count in the reply totals.
     */
    enum class VlBioPushMode {
        BIOPHOTO_ONLY,
        BIODATA_ONLY
    }

    /**
     * Loads DoorStates for every enabled door on this platform whose DevMod this driver services,
     * in one transaction committed at the end. A failure on one door is logged and counted without
     * stopping the others. Because addDoorState skips doors already in the store, calling this
     * again, as onDbChanges_CorrectThread does, only adds the missing ones.
     */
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
            // The query filters on platform and the enabled flag; the DevMod check is made per
            // door by servicedByThisDriver.
            val criteria = session.createCriteria(Door::class.java)
                .add(Restrictions.eq(ObjPropertyAuto.Door.devPlatform.propertyName, PLATFORM))
                .add(Restrictions.eq(ObjPropertyAuto.Door.enabled.propertyName, true))
            criteria.list().forEach { obj: Any? ->
                val door: Door = obj as Door
                try {
                    if (servicedByThisDriver(door)) {
                        totalCount += 1
                        // addDoorState returns false both when the door is already present and
                        // when it cannot be claimed, so addedCount counts only newly created
                        // DoorStates.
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
    /**
     * Decides by DevMod alone. The placeholder controller mod is included, so the same check
     * serves controllers (onDbChanges_CorrectThread, controller resync) and doors.
     * doorServicedByThisDriver applies a different, platform-based rule.
     */
    private fun servicedByThisDriver(dev: Dev): Boolean {
        return dev.devMod == DevMod.IO_CONTROLLER_ZK_OMNI_API_PLACEHOLDER ||
                dev.devMod == DevMod.DOOR_ZK_OMNI ||
                dev.devMod == DevMod.DOOR_ZK_OMNI_AC20 ||
                dev.devMod == DevMod.DOOR_ZK_OMNI_AC30
    }
    /**
     * Creates one door's DoorState under a claim. It returns false without creating anything when
     * the claim fails or the store already has the door. Otherwise it opens the sync tracker on
     * the caller's session, queues the initial GET OPTIONS and stores the state. The claim is
     * released in finally on every path, including the early return.
     */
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
            // Opened against the caller's session, so the tracker can be used as soon as the
            // DoorState is stored.
            doorState.syncStateTracker.open(session)
            // Queued before the state is stored, so the door's first getrequest answer is the GET
            // OPTIONS.
            setInitialGetOptionsCommand(doorState)
            doorStatesBackingStore.put(doorState)
            return true
        } finally {
            driverManagedStateDistributor.release(doorRef, operation)
        }
    }
    /**
     * Queues the GET OPTIONS that starts the options cycle. Its reply reaches
     * doHandleGetOptionsResult, which compares the reported values with the door's configuration
     * and queues a SET OPTIONS only for the values that differ. Clearing pendingSetOptionsCommand
     * drops any SET built from older readings, so the next one is computed from fresh values.
     * Called from addDoorState and on door resync.
     */
    private fun setInitialGetOptionsCommand(doorState: DoorState) {
        val command = GetOptionsCommand(
            commandId = COMMAND_ID_TO_BE_SET_LATER,
            param = "FirmVer,~SerialNumber,MachineTZ,DaylightSavingTimeOn,DLSTMode,DateFmtFunOn,Door1InTimeAPB,Door1MultiCardOpenDoor,Door1FirstCardOpenDoor"
        )
        doorState.pendingGetOptionsCommand = command
        doorState.pendingSetOptionsCommand = null
    }
    /**
     * Returns only a status code computed by the shared HealthCheckHandler. healthCheck() calls
     * this endpoint on localhost when the handler reports it is not handling outside probes.
     */
    private fun handleGetHealthCheck(ctx: Context) {
        ctx.status(healthCheckHandler.handleGetHealthCheck(logger))
    }
    /**
     * GET cdata is the device's first contact: with table it asks for table data, and with
     * options=all it asks to initialize. Unlike the other handlers, it carries on when the door or
     * its DoorState is missing, because doHandleInitializationRequest answers an unregistered
     * device with a plain OK. A missing SN is refused before any session is opened.
     */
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
                // A failed claim throws ServiceUnavailableException to the route's exception
                // handlers. claimedDoorRef is set only after this check, so the finally block
                // releases a claim only when one was actually taken.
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
            // table takes priority over options, so a request that carries both is handled as a
            // table request.
            if (table != null) {
                doHandleGetTableRequest(ctx, session, door, doorState, logPrefix, table, dataTableName)
                return
            } else if (options == "all") {
                // Validate protocol mode
                val deviceType = ctx.queryParam("DeviceType")
                // Only DeviceType acc, or no DeviceType at all, is accepted. Any other mode is
                // reported once per serial number and mode, refused with a registry=error body,
                // and committed so that the report's event is stored.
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
            // The DoorState is written back only when it exists; the commit also covers events
            // saved while handling the request.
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
            // An unknown serial number is answered 503 here without an unknown-door report, unlike
            // registry, push, getrequest, devicecmd and querydata.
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
            // Only a table upload updates the DoorState and commits. A POST without table is
            // refused with 400, and nothing is written.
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
    /**
     * The form body is parsed before any session is opened, so a malformed body costs no database
     * work. SN and ~DeviceName are required. FirmVer is optional and is passed on as null when
     * absent.
     */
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
            // The unknown serial number is reported, rate-limited by handleUnknownDoor, and
            // committed before the 400 reply, so the UNKNOWN_DOOR_REJECTED event is stored even
            // though the device is refused.
            if (door == null) {
                logger.info(logPrefix + "handlePostRegistry: Door not found with externalId=" + serialNumber)
                handleUnknownDoor(serialNumber, session, logPrefix)
                ctx.status(400).result("registry=error\nError=Device not found")
                DbFacade.flushAndCommitIfTransactionActive(session)
                return
            }
            val doorState = findDoorStateByUnid(door.unid)
            // A known door without a DoorState is refused with 503 rather than reported as
            // unknown. A disabled door is one such case, because addDoorStates only loads enabled
            // doors.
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
		if (!urlParam.startsWith(URL_PREFIX)) {
			logger.warn("handleGetFile: unexpected url shape (does not start with softwareUpdate-): $urlParam")
			ctx.status(400).result("Unrecognized url")
			return
		}
		// toIntOrNull maps a non-numeric or overflowing remainder to null. softwareUpdate-42 gives
		// 42; softwareUpdate-abc gives null and a 400 reply.
		val softwareUpdateUnid = urlParam.substring(URL_PREFIX.length).toIntOrNull()
		if (softwareUpdateUnid == null) {
			logger.warn("handleGetFile: could not parse SoftwareUpdate unid from url=$urlParam")
			ctx.status(400).result("Unrecognized url")
			return
		}
		val session = dbFacade.openSession()
		try {
			// No claim is taken here: the handler only reads lastIssuedUpgradeCommand and never
			// writes the DoorState back.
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
			// lastIssuedUpgradeCommand is set when doHandleGetRequest drains the UPGRADE and
			// cleared by handleUpgradeResult. A file is therefore served only between sending the
			// command and receiving its result, and only to the door it was sent to.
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
			// Uses the same layout as DoorSoftwareUpdateTask.resolveSoftwareUpdateFile: root, then
			// the SoftwareUpdate's path (or its default path when blank), then the filename. With
			// root swupdates, path a/b and filename fw.bin, the file is swupdates/a/b/fw.bin.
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
			// Set before streaming. It equals the size that DoorSoftwareUpdateTask put into the
			// UPGRADE command, as long as the file has not changed since.
			ctx.header("Content-Length", file.length().toString())
			val out = ctx.outputStream()
			// use closes the file stream. The response stream is only flushed and is left open for
			// Javalin.
			file.inputStream().use { input -> input.copyTo(out) }
			out.flush()
		} finally {
			dbFacade.closeSession(session)
		}
	}

	// Handles a push from the door, identified by its SN query param.
	private fun handlePush(ctx: Context) {
		// push is answered with the client configuration and marks the door online. It follows the
		// common pattern: lookup, claim, DoorState, delegate, write back, commit, release.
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

			// As in registry, the unknown serial number is reported and committed before the 400
			// reply.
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
		// Ping needs a known door and DoorState. An unknown serial number is neither reported nor
		// committed here; it only gets the 400 reply.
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

			// doHandleGetPing only stamps lastPing. The online state reaches the database later,
			// through updateDoorDevState.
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
		// getrequest is the poll through which the door collects its queued commands and its sync
		// batch. The whole batch is built while this request holds the door's claim.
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
				// Here a missing DoorState is also counted as an unknown serial number, which no
				// other handler does.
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

			// May drain one pending command, or build a sync batch that advances
			// doorState.commandId and fills syncUpdateSpecsByCommandId. The update below stores
			// those changes for the devicecmd replies that follow.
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
		// Only the counters are changed under the lock; the log line and the event save run
		// outside it. For example, the first poll from an unknown serial number A stores A=1 and
		// raises an event, while later polls from A find count 1 and are only traced.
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
			if (unknownSerialNumbersReported >= MAX_UNKNOWN_SERIAL_NUMBERS_TO_REPORT_TOTAL) {
				tooManyReported = true
				if (logger.isTraceEnabled) {
					logger.trace(logPrefix + "handleUnknownDoor: Too many unknown serial numbers reported.")
				}
			} else if (!alreadyReported) {
				// Report this serial number
				if (unknownSerialNumbersReported == MAX_UNKNOWN_SERIAL_NUMBERS_TO_REPORT_TOTAL - 1) {
					// Warn that we're being flooded with unknown serial numbers
					logger.warn("handleUnknownDoor: Too many unknown serial numbers reported. Suppressing further reports.")
				}
				// The warning above fires when the counter reads 499, that is, on the 500th
				// report. From then on, each new serial number takes the tooManyReported path.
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
		// devicecmd carries the device's results for commands it received through getrequest.
		// doHandleDeviceCmd matches them to sync specs on the DoorState, so they are processed
		// under this door's claim.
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
			val doorStateLogPrefix = doorState.logPrefix

			// Handle the device command
			doHandleDeviceCmd(
				ctx = ctx,
				session = session,
				door = door,
				doorState = doorState,
				logPrefix = doorStateLogPrefix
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
		// querydata carries either a GET OPTIONS reply or a table-data reply to a query;
		// doHandlePostQueryData tells them apart.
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
			val doorStateLogPrefix = doorState.logPrefix

			// Handle the posted query data
			doHandlePostQueryData(
				ctx = ctx,
				session = session,
				door = door,
				doorState = doorState,
				logPrefix = doorStateLogPrefix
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
		firmwareVersion: String?
	) {

		// Look for a mismatch between ~DeviceName (the model the firmware is running on)
		// and the child DevMod the operator selected when creating this door. Emits one
		// operator-visible EVT per (door, mismatch) and stores the mismatched name so
		// subsequent heartbeats whose ~DeviceName still doesn't match are silent until
		// the operator changes the DevMod.
		warnIfDeviceModelMismatchesDevMod(session, door, doorState, logPrefix, deviceName)

		// Remember this for later
		doorState.firmwareVersion = firmwareVersion
		// Recorded on every registration, so the SOFTWARE_VERSION aspect follows the firmware the
		// device reports. A registry post without FirmVer passes null.
		dbFacade.changeDevAspectState(
			doorState.logPrefix,
			session,
			doorState.doorRef.unid,
			DataDelta(DevAspect.SOFTWARE_VERSION, firmwareVersion)
		)

		// Generate a registry code for this door
		if (doorState.registryCode == null) {
			// The registry code is derived from the serial number, so it comes out the same after
			// a restart or after the DoorState is rebuilt.
			doorState.registryCode = generateRegistryCode(door)
		}
		val registryCode = doorState.registryCode!!

		// #####################################################################
		// # Check to see if we need to reconcile with the user DB

		val syncElement = doorState.syncStateTracker.getSyncStateElement_MatchingObjUnid(session, SyncObjType.DEV, door.unid)
		// No DEV element means the driver has never recorded this door as registered. The next
		// getrequest batch then queries the device's user table, and the reply is reconciled in
		// doHandlePostQueryData_TableData.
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

		// The reply is plain text RegistryCode=<code>; the device is expected to present this code
		// on later requests.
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
		// Both values were pinned when the UPGRADE was drained and when DoorSoftwareUpdateTask
		// queued it. Either may be null, for instance after the door was resynced or the result
		// arrived twice.
		val issuedCmd = doorState.lastIssuedUpgradeCommand
		val versionNumber = doorState.lastIssuedUpgradeVersionNumber

		// The commandId on the result should match what we pinned. If it doesn't, log
		// it but still emit an event.
		if (issuedCmd == null || issuedCmd.commandId != parsed.commandId) {
			// A mismatch is only logged; the event below is still raised, with whatever version is
			// remembered.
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
		// After this clear, handleGetFile refuses further downloads of the same bundle until a new
		// UPGRADE is drained.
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
		// expectedDeviceNameForDevMod and deviceNameMatchesDevMod are the same parser calls that
		// verifyDoorModelMatchesSoftwareUpdate relies on, so a door that passes here passes the
		// model part of that check too.
		val expectedDeviceName = ZkOmniSoftwareUpdateFilenameParser
			.expectedDeviceNameForDevMod(door.devMod)
			// Unmapped DevMod — nothing to check against.
			?: return
		if (ZkOmniSoftwareUpdateFilenameParser.deviceNameMatchesDevMod(deviceName, door.devMod)) {
			// All good
			return
		}
		// Compared by exact string. A device that alternates between two wrong names therefore
		// re-warns each time the name changes.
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
		// Remembered only on the DoorState, so the suppression lasts as long as that DoorState
		// lives in the store.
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
		// Registration is judged by the DEV sync element written in doHandlePostRegistry, not by
		// registryCode. A door that was never registered, or was resynced, gets a plain OK.
		logger.info(logPrefix + "doHandleInitializationRequest")

		// TODO Move some of this code into a more reusable method when implementing for other doors

		val isRegistered = (doorState != null && door != null &&
				(doorState.syncStateTracker.getSyncStateElement_MatchingObjUnid(session, SyncObjType.DEV, door.unid) != null))

		// A null door or DoorState is treated as unregistered, which is why GET cdata can call
		// this without them.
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
			// The session id is recomputed on every initialization, but generateSessionId is
			// deterministic, so it comes out the same each time.
			val sessionId = doorState.sessionId!!
			// The delays, transfer times and timeout are fixed constants from
			// ClientConfigurationValues. Only the registry code, server name and session id differ
			// per door.
			val response = InitializeResponse(
				registry = ClientConfigurationValues.OK,
				registryCode = registryCode,
				serverVersion = SoftwareVersion.VERSION,
				serverName = this.serverName,
				pushProtVer = ClientConfigurationValues.PUSH_PROTOCOL_VERSION,
				errorDelay = ClientConfigurationValues.DEFAULT_ERROR_DELAY,
				requestDelay = ClientConfigurationValues.DEFAULT_REQUEST_DELAY,
				// TransTimes (00:00;03:00;06:00;09:00;12:00;15:00;18:00;21:00)
				transTimes = ClientConfigurationValues.DEFAULT_TRANS_TIMES,
				transInterval = ClientConfigurationValues.DEFAULT_TRANS_INTERVAL,
				transTables = ClientConfigurationValues.DEFAULT_TRANS_TABLES,
				// If set to 1, only the following transaction images is about attendance :CHK, EXC, FACE, FP, HID,
				// if it is like AlC_001, it also will be seen as attendance state which is a configured status.
				// If set to 0, all images which created in terminal will upload to the server. General records is about everything
				realtime = ClientConfigurationValues.DEFAULT_REAL_TIME,
				sessionId = sessionId,
				// TimeoutSec => this is the length of time( in seconds) that the device waits for server response to build up the TCP session .
				timeoutSec = ClientConfigurationValues.DEFAULT_TIMEOUT_SEC
			)
			// Mark this door as online (currently online AND we have connected)
			reportOnline(doorState, session)
			// Omni Support: All responses are plain text
			// response header uses Content-Type: text/plain and body related to the request
			val result = propertiesSerializer.serialize(response)
			// The serialized response body is logged in full before it is sent.
			logger.info(logPrefix + "doHandleInitializationRequest: " + result)
			ctx.status(200).result(result)

		} else {
			// Door is not registered
			
			// Omni Support: All responses are plain text (OK)
			val result = "OK"
			// An unregistered device gets a bare OK and is not marked online.
			logger.info(logPrefix + "doHandleInitializationRequest: " + result)
			ctx.status(200).result(result)
		}
	}

    /**
     * Unlike initialization, push marks the door online even when it has never registered, and its
     * reply carries no registry code.
     */
    private fun doHandlePush(ctx: Context, session: Session, door: Door, doorState: DoorState, logPrefix: String) {

        logger.info("${logPrefix}doHandlePush")

        // Generate a session id and stash it in the `DoorState`
        doorState.sessionId = generateSessionId(doorState)

        // ClientConfiguration takes positional arguments, so their order must match its
        // constructor: version, server name, error delay, request delay, trans times, trans
        // interval, trans tables, realtime, session id, timeout.
        val response = ClientConfiguration(
            SoftwareVersion.VERSION,
            serverName,
            ClientConfigurationValues.DEFAULT_ERROR_DELAY,
            ClientConfigurationValues.DEFAULT_REQUEST_DELAY,
            ClientConfigurationValues.DEFAULT_TRANS_TIMES,
            ClientConfigurationValues.DEFAULT_TRANS_INTERVAL,
            ClientConfigurationValues.DEFAULT_TRANS_TABLES,
            ClientConfigurationValues.DEFAULT_REAL_TIME,
            doorState.sessionId!!,
            ClientConfigurationValues.DEFAULT_TIMEOUT_SEC
        )

        // Stamps lastPing and writes ONLINE and LAST_COMM to the database within this request's
        // transaction.
        reportOnline(doorState, session)

        val result = propertiesSerializer.serialize(response)

        logger.info("${logPrefix}doHandlePush: $result")

        ctx.status(200)
            .result(result)
    }

    /**
     * Only TABLE_DATA is routed; any other table is acknowledged with 200 and an empty body.
     */
    private fun doHandleGetTableRequest(ctx: Context, session: Session, door: Door?, doorState: DoorState?, logPrefix: String, table: String, dataTableName: String?) {
        logger.info("${logPrefix}doHandleGetTableRequest: table=$table dataTableName=$dataTableName")

        if (table == Tables.TABLE_DATA) {
            doHandleGetTableRequest_TableData(ctx, session, door, doorState, logPrefix, dataTableName)
        } else {
            // The answer is 200 rather than an error, so the device is not given an error reply
            // for a table this driver does not read.
            logger.warn("${logPrefix}doHandleGetTableRequest: Unknown/unsupported table=$table, ignoring and responding with 200")
            ctx.status(200)
        }
    }

    /**
     * Dispatches an uploaded table by its table parameter. Every branch answers 200 except the
     * record handlers' own failures. ATT_LOG and OPER_LOG first report the attendance protocol
     * mode, which this driver does not implement, and are then acknowledged.
     */
    private fun doHandlePostTableRequest(ctx: Context, session: Session, door: Door, doorState: DoorState, logPrefix: String, table: String, dataTableName: String?) {
        logger.info("${logPrefix}doHandlePostTableRequest: table=$table dataTableName=$dataTableName")

        if (table == Tables.TABLE_DATA) {

            // A TABLE_DATA upload without tablename cannot be routed, so it is acknowledged with
            // 200 and an empty body.
            if (dataTableName == null) {
                // Warn and ignore
                logger.warn("${logPrefix}doHandlePostTableRequest: Missing dataTableName, ignoring and responding with 200")
                ctx.status(200)
                return
            }

            doHandlePostTableRequest_TableData(ctx, session, door, doorState, logPrefix, dataTableName)

        } else if (table == Tables.OPTIONS) {
            doHandlePostTableRequest_Options(ctx, session, door, doorState, logPrefix)
        } else if (table == Tables.ATT_LOG) {
            // Attendance tables arrive only from a device in attendance mode, so the mode is
            // reported under DeviceType att, once per serial number.
            val pushver = ctx.queryParam("pushver")
            val deviceType = "att"
            reportUnsupportedProtocolMode(session, door, logPrefix, door.externalId ?: "", deviceType, pushver, "doHandlePostTableRequest")
            doHandlePostTableRequest_AttLog(ctx, session, door, doorState, logPrefix)
        } else if (table == Tables.OPER_LOG) {
            val pushver = ctx.queryParam("pushver")
            val deviceType = "att"
            reportUnsupportedProtocolMode(session, door, logPrefix, door.externalId ?: "", deviceType, pushver, "doHandlePostTableRequest")
            doHandlePostTableRequest_OperLog(ctx, session, door, doorState, logPrefix)
        } else if (table == Tables.REAL_TIME_LOG) {
            doHandlePostTableRequest_RealTimeLog(ctx, session, door, doorState, logPrefix)
        } else if (table == Tables.REAL_TIME_STATE) {
            doHandlePostTableRequest_RealTimeState(ctx, session, door, doorState, logPrefix)
        } else {
            logger.warn("${logPrefix}doHandlePostTableRequest: Unknown/unsupported table=$table, ignoring and responding with 200 and OK")
            ctx.status(200)
                .result("OK")
        }
    }

    private fun doHandleGetTableRequest_TableData(ctx: Context, session: Session, door: Door?, doorState: DoorState?, logPrefix: String, dataTableName: String?) {
        logger.info("${logPrefix}doHandleGetTableRequest_TableData: dataTableName=$dataTableName - TODO")
        // TODO doHandleGetTableRequest_TableData
        ctx.status(200)
    }

    /**
     * The whole body is parsed as one RtLog record, and a parse failure answers 400. The door is
     * reloaded through the DoorState's unid so the conversion works on an entity attached to this
     * session. Skip and unconvertable results produce no events but still answer OK; any other
     * conversion failure answers 500.
     */
    private fun doHandlePostTableRequest_RealTimeLog(ctx: Context, session: Session, door: Door, doorState: DoorState, logPrefix: String) {
        logger.info("${logPrefix}doHandlePostTableRequest_RealTimeLog")

        val body = ctx.body()

        val rtLog: RtLog
        try {
            // The offending body is logged before the warning, so a malformed record can be
            // inspected.
            rtLog = recordDeserializer.deserialize(body, RtLog::class)
        } catch (e: Exception) {
            logger.warn("${logPrefix}doHandlePostTableRequest_RealTimeLog: Offending RtLog body: $body")
            logger.warn("${logPrefix}doHandlePostTableRequest_RealTimeLog: Unable to deserialize RtLog: $e", e)
            ctx.status(400)
            return
        }

        logger.info("${logPrefix}doHandlePostTableRequest_RealTimeLog: $rtLog")

        // Extract the information we need; convert to evts
        val reloadedDoor = session.get(Door::class.java, doorState.doorRef.unid)
        // The door may have been deleted since the request started; 404 then tells the device
        // there is nothing to record against.
        if (reloadedDoor == null) {
            logger.warn("${logPrefix}doHandlePostTableRequest_RealTimeLog: no Door")
            ctx.status(404)
            return
        }
        // Conversion goes through the DoorState's own converter, with the door's account reference
        // attached to the events.
        val evtBuilders = try {
            doorState.domain2ZkOmni.toEvtBuilders(rtLog, session, reloadedDoor, doorState.accountRef)
        } catch (e: SkipDomainObjectException) {
            logger.info("${logPrefix}doHandlePostTableRequest_RealTimeLog: $e")
            listOf()
        } catch (e: UnconvertableDomainObjectException) {
            logger.info("${logPrefix}doHandlePostTableRequest_RealTimeLog: $e")
            listOf()
        } catch (e: Exception) {
            logger.warn("${logPrefix}doHandlePostTableRequest_RealTimeLog: $e", e)
            ctx.status(500)
            return
        }

        // Log and store the evts
        for (evtBuilder in evtBuilders) {
            // Events that the configuration says to ignore for this door are dropped before
            // saving.
            if (DbFacade.ignoreBasedOnConfig(evtBuilder, reloadedDoor)) {
                continue
            }

            // Only events actually saved are logged; saveEvtIfNotDuplicate returns null when it
            // stores nothing.
            val evt = dbFacade.saveEvtIfNotDuplicate(logPrefix, session, evtBuilder)
            if (evt != null) {
                logger.info("${logPrefix}doHandlePostTableRequest_RealTimeLog: ${Logging.evtToString(evt)}")
            }
        }

        val result = "OK"

        logger.info("${logPrefix}doHandlePostTableRequest_RealTimeLog: $result")

        ctx.status(200)
            .result(result)
    }

    /**
     * The body may carry several state lines, and only the last non-blank one is used, since it is
     * the most recent. Each line is logged. A line that cannot be parsed answers 400. An unusable
     * alarm, sensor or relay field skips only its own deltas.
     */
    private fun doHandlePostTableRequest_RealTimeState(ctx: Context, session: Session, door: Door, doorState: DoorState, logPrefix: String) {
        logger.info("${logPrefix}doHandlePostTableRequest_RealTimeState")

        val body = ctx.body()

        // Splits on LF or CRLF, so either line ending works.
        val lines = body.split(Regex("\r?\n"))
        lines.forEach { logger.info(" $it") }
        // A body of blank lines skips the deltas and still answers OK.
        val mostRecentLine = lines.lastOrNull { it.isNotBlank() }

        if (mostRecentLine == null) {
            logger.info("${logPrefix}doHandlePostTableRequest_RealTimeState: no lines")
        } else {
            logger.info("${logPrefix}doHandlePostTableRequest_RealTimeState: $mostRecentLine")

            // Deserialize into a `RealTimeState`
            val realTimeState: RealTimeState
            try {
                realTimeState = recordDeserializer.deserialize(mostRecentLine, RealTimeState::class)
            } catch (e: Exception) {
                logger.warn("${logPrefix}doHandlePostTableRequest_RealTimeState: Offending RealTimeState line: $mostRecentLine")
                logger.warn("${logPrefix}doHandlePostTableRequest_RealTimeState: Unable to deserialize RealTimeState: $e", e)
                ctx.status(400)
                return
            }

            logger.info("${logPrefix}doHandlePostTableRequest_RealTimeState: $realTimeState")

            // Parse the `alarm` attribute of the `RealTimeState`, which is a hex string, into a byte array
            val alarm = realTimeState.alarm
            // A non-hex alarm becomes null here and skips only the alarm deltas; the sensor and
            // relay parsing below still runs.
            val alarmBytes: ByteArray? = try {
                Bytes.fromHexString(alarm)
            } catch (e: Exception) {
                logger.warn("${logPrefix}doHandlePostTableRequest_RealTimeState: Invalid alarm: $alarm")
                null
            }
            // Only the first byte is used; an alarm shorter than 8 bytes is treated as invalid
            val alarmByte0: Byte? = if (alarmBytes == null) {
                // The alarm fields are not decoded when the hex cannot be parsed.
                null
            } else if (alarmBytes.size >= 8) {
                alarmBytes[0]
            } else {
                logger.warn("${logPrefix}doHandlePostTableRequest_RealTimeState: Invalid alarm: $alarm")
                null
            }
            // Each bit of byte 0 maps to one aspect. For example, 0x12 is binary 00010010: bit 1
            // sets TAMPER and bit 4 sets DOOR_HELD active, while forced, power, battery and
            // secondary tamper return to their normal states and EXTERNAL_0 gets null. All seven
            // deltas are written every time, so a cleared bit resets its aspect.
            if (alarmByte0 != null) {
                logger.info("${logPrefix}doHandlePostTableRequest_RealTimeState: alarmByte0=$alarmByte0")

                // Decode the bits of the alarm as device aspect state deltas
                val forcedOpen = alarmByte0.toInt() and (1 shl 0) != 0
                // The two duress bits are merged into a single EXTERNAL_0 text below: both bits
                // give Duress PIN | Fingerprint, and neither bit gives null.
                val tamper = alarmByte0.toInt() and (1 shl 1) != 0
                val duressPin = alarmByte0.toInt() and (1 shl 2) != 0
                val duressFingerprint = alarmByte0.toInt() and (1 shl 3) != 0
                val heldOpen = alarmByte0.toInt() and (1 shl 4) != 0
                val mainsPowerFailure = alarmByte0.toInt() and (1 shl 5) != 0
                val batteryPowerFailure = alarmByte0.toInt() and (1 shl 6) != 0
                val readerDisassembly = alarmByte0.toInt() and (1 shl 7) != 0
                // Written under the DoorState's log prefix against the stored door unid, not the
                // door passed in.
                dbFacade.changeDevAspectState(doorState.logPrefix, session, doorState.doorRef.unid,
                    ActivityStateDelta(DevAspect.DOOR_FORCED, if (forcedOpen) ActivityState.ACTIVE else ActivityState.INACTIVE ),
                    ActivityStateDelta(DevAspect.DOOR_HELD, if (heldOpen) ActivityState.ACTIVE else ActivityState.INACTIVE ),
                    TamperStateDelta(if (tamper) TamperState.TAMPER else TamperState.NORMAL),
                    PowerStateDelta(if (mainsPowerFailure) PowerState.OFF_PRIMARY_POWER else PowerState.PRIMARY_POWER),
                    BatteryStateDelta(if (batteryPowerFailure) BatteryState.BATTERY_FAIL else BatteryState.BATTERY_OK),
                    TamperStateDelta(DevAspect.SECONDARY_TAMPER, if (readerDisassembly) TamperState.TAMPER else TamperState.NORMAL),
                    ExternalStateDelta(DevAspect.EXTERNAL_0, if (duressPin) { if (duressFingerprint) { "Duress PIN | Fingerprint" } else { "Duress PIN" } } else { if (duressFingerprint) { "Duress Fingerprint" } else { null } })
                )
            }

            // Parse the `sensor` attribute of the `RealTimeState`, which is a hex string, into a byte array
            var sensorByte0: Byte?
            try {
                // getOrNull(0) makes an empty hex string give null instead of throwing.
                sensorByte0 = Bytes.fromHexString(realTimeState.sensor).getOrNull(0)
            } catch (e: Exception) {
                logger.warn("${logPrefix}doHandlePostTableRequest_RealTimeState: Invalid sensor: ${realTimeState.sensor}")
                sensorByte0 = null
            }
            // Similarly for the `relay` attribute of the `RealTimeState`, from which we extract the `lockReleased` flag
            var relayByte0: Byte?
            try {
                relayByte0 = Bytes.fromHexString(realTimeState.relay).getOrNull(0)
            } catch (e: Exception) {
                logger.warn("${logPrefix}doHandlePostTableRequest_RealTimeState: Invalid relay: ${realTimeState.relay}")
                relayByte0 = null
            }
            // Each of sensor and relay contributes its delta only when its own byte was read, so
            // one bad field does not drop the other.
            if ((sensorByte0 != null) || (relayByte0 != null)) {
                // Decode the bits of the `sensor` and `relay` bytes as device aspect state deltas
                val doorOpen = if (sensorByte0 != null) { sensorByte0.toInt() and (1 shl 1) != 0 } else { null }
                // Sensor bit 1 is door open and relay bit 0 is lock released. A sensor of 02 gives
                // doorOpen true; a relay of 00 gives lockReleased false.
                val lockReleased = if (relayByte0 != null) { relayByte0.toInt() and (1 shl 0) != 0 } else { null }
                logger.info("${logPrefix}doHandlePostTableRequest_RealTimeState: sensor=${realTimeState.sensor} -> doorOpen=$doorOpen, relay=${realTimeState.relay} -> lockReleased=$lockReleased")
                val deltas = arrayListOf<DevAspectStateDelta>()
                if (doorOpen != null) {
                    deltas += ActivityStateDelta(DevAspect.DOOR_OPEN, if (doorOpen) ActivityState.ACTIVE else ActivityState.INACTIVE)
                }
                if (lockReleased != null) {
                    deltas += ActivityStateDelta(DevAspect.DOOR_UNLOCKED, if (lockReleased) ActivityState.ACTIVE else ActivityState.INACTIVE)
                }
                // Nothing is written when neither byte was read, so the aspects keep their last
                // values.
                if (deltas.isNotEmpty()) {
                    dbFacade.changeDevAspectState(doorState.logPrefix, session, doorState.doorRef.unid, *deltas.toTypedArray())
                }
            }
        }

        logger.info("${logPrefix}doHandlePostTableRequest_RealTimeState: $body")

        val result = "OK"

        logger.info("${logPrefix}doHandlePostTableRequest_RealTimeState: $result")

        ctx.status(200)
            .result(result)
    }

    private fun doHandlePostTableRequest_OperLog(ctx: Context, session: Session, door: Door, doorState: DoorState, logPrefix: String) {
        logger.info("${logPrefix}doHandlePostTableRequest_OperLog")

        val body = ctx.body()

        val lines = body.split(Regex("\r?\n"))
        lines.forEach { logger.info(" $it") }

        // TODO process lines
        logger.info("${logPrefix}doHandlePostTableRequest_OperLog: $body")

        val result = "OK"

        logger.info("${logPrefix}doHandlePostTableRequest_OperLog: $result")

        ctx.status(200)
            .result(result)
    }

    private fun doHandlePostTableRequest_AttLog(ctx: Context, session: Session, door: Door, doorState: DoorState, logPrefix: String) {
        logger.info("${logPrefix}doHandlePostTableRequest_AttLog")

        val body = ctx.body()

        val lines = body.split(Regex("\r?\n"))
        lines.forEach { logger.info(" $it") }

        // TODO process lines
        logger.info("${logPrefix}doHandlePostTableRequest_AttLog: $body")

        val result = "OK"

        logger.info("${logPrefix}doHandlePostTableRequest_AttLog: $result")

        ctx.status(200)
            .result(result)
    }

    /**
     * Routes the three biometric tables to their handlers, which reply with their own counts. Any
     * other data table is logged line by line and acknowledged with OK.
     */
    private fun doHandlePostTableRequest_TableData(ctx: Context, dbSession: Session, door: Door, doorState: DoorState, logPrefix: String, dataTableName: String) {

        logger.info("${logPrefix}doHandlePostTableRequest_TableData dataTableName=${dataTableName}")

        // The names are matched exactly, so a name that differs only in case falls through to the
        // generic branch.
        when (dataTableName) {
            DataTableNames.BIO_DATA -> {
                doHandlePostTableRequest_BioData(ctx, dbSession, door, doorState, logPrefix)
                return
            }
            DataTableNames.BIO_PHOTO -> {
                doHandlePostTableRequest_BioPhoto(ctx, dbSession, door, doorState, logPrefix)
                return
            }
            DataTableNames.TEMPLATE_V10 -> {
                doHandlePostTableRequest_TemplateV10(ctx, dbSession, door, doorState, logPrefix)
                return
            }
        }

        // Read again here, after the dispatch, so the handlers above read the body themselves.
        val bodyStr = ctx.body()

        val bodyLines = bodyStr.split("\r?\n".toRegex())

        logger.info("${logPrefix}doHandlePostTableRequest_TableData: ${bodyStr}")
        bodyLines.forEach {
            logger.info(" ${it}")
        }

        ctx.status(200).result("OK")
    }

    /**
     * Look up the Cred that should receive bio data for a given PIN.
     *
     * In Multi-Cred Mode (MULTI_CARD_USER_MODE_ENABLED), the pin is a CredHolder unid.
     * We find the CredHolder, then select the Cred with the lowest unid from it
     * (restricted to the door's account if one is set).
     *
     * In Single-Cred Mode, the pin is a Cred unid.
     *
     * @return The Cred to attach bio data to, or null if not found.
     */
    private fun lookupCredForBioPin(dbSession: Session, pin: Int, doorState: DoorState, logPrefix: String, handlerName: String): Cred? {
        // The mode is read from the companion flag on each call, so the pin space follows that
        // flag as it is at upload time.
        if (MULTI_CARD_USER_MODE_ENABLED) {
            val credHolder = dbSession.get(CredHolder::class.java, pin) ?: run {
                logger.warn("${logPrefix}${handlerName}: no CredHolder found for pin=${pin} (multi-card mode), skipping")
                return null
            }

            // The account check applies only when the door has an account. A door without one
            // accepts credentials of any account.
            if (doorState.accountRef != null && credHolder.account?.unid != doorState.accountRef?.unid) {
                logger.warn("${logPrefix}${handlerName}: CredHolder ${credHolder.unid} account mismatch, skipping")
                return null
            }

            // When the door has an account, only that account's credentials are candidates. Taking
            // the lowest unid makes repeated uploads for the same holder land on the same Cred.
            val cred = credHolder.creds.filter { c ->
                doorState.accountRef == null || c.account?.unid == doorState.accountRef?.unid
            }.minByOrNull { c -> c.unid }

            if (cred == null) {
                logger.warn("${logPrefix}${handlerName}: CredHolder ${credHolder.unid} has no Creds to attach bio to, skipping")
                return null
            }

            return cred
        } else {
            val cred = dbSession.get(Cred::class.java, pin) ?: run {
                logger.warn("${logPrefix}${handlerName}: no Cred found for pin=${pin}, skipping")
                return null
            }

            if (doorState.accountRef != null && cred.account?.unid != doorState.accountRef?.unid) {
                logger.warn("${logPrefix}${handlerName}: Cred ${cred.unid} account mismatch, skipping")
                return null
            }

            return cred
        }
    }

    /**
     * Find an existing bio Cred on the CredHolder that matches the template format,
     * or create a new one (copying privileges from the source card Cred).
     *
     * A CredHolder with Multiple-Cards mode may have several Creds.  The Cred's
     * CredTemplate.tag is the authoritative indicator of what the Cred contains.
     * Template tags follow the convention "BIO_<FORMAT>" where <FORMAT> is the
     * BioFormat key, e.g. "BIO_FINGERPRINT_ZK_ACCESS".  This tag identifies both
     * the Cred's role (biometric) and the sensor format, so it distinguishes
     * formats even when they are all BioTechnology.FINGERPRINT.
     *
     * Lookup strategy:
     *   1. Walk the CredHolder's existing Creds looking for one whose
     *      credTemplate.tag equals the expected BIO_<FORMAT> tag.
     *   2. If no matching Cred exists, look up (or create) the CredTemplate with
     *      that tag (scoped to the source card Cred's account).
     *   3. Create a new Cred using that CredTemplate, copy the privBindings from
     *      the source card Cred, and attach it to the CredHolder's creds.
     *
     * @param sourceCardCred The Cred from which the PIN/card was first learned.
     * @param templateFormat The BioFormat for the template data (e.g. FINGERPRINT_ZK_ACCESS).
     * @param photoFormat    The BioFormat for photo data, used when
     *                       seeding a new CredTemplate via CommonCredTemplates.BIO().
     */
    private fun findOrCreateBioCred(dbSession: Session, credHolder: CredHolder, sourceCardCred: Cred, templateFormat: BioFormat, photoFormat: BioFormat, logPrefix: String): Cred {
        // This tag is the only key used to recognize an existing bio credential, so two
        // credentials carrying the same tag leave the first one found in the collection as the one
        // that is used.
        val expectedTemplateTag = "BIO_${templateFormat}"

        // Step 1: Walk existing Creds on the CredHolder looking for one whose
        // CredTemplate has the expected BIO_<FORMAT> tag.
        val existingBioCred = credHolder.creds.firstOrNull { cred ->
            cred.credTemplate?.tag == expectedTemplateTag
        }

        // An existing bio Cred is returned as it is; its privilege bindings are not refreshed from
        // the source card Cred.
        if (existingBioCred != null) {
            return existingBioCred
        }

        // Step 2: Find or create the CredTemplate for this bio format on the
        // source card Cred's account.
        val account = sourceCardCred.account
        // The template is looked up in the source credential's account, or globally when that
        // credential has no account, so accounts do not share a lazily created template.
        var credTemplate = if (account != null) {
            DbFacade.findByTagAndAccount(dbSession, CredTemplate::class.java, expectedTemplateTag, account.unid) as CredTemplate?
        } else {
            DbFacade.findByTag(dbSession, CredTemplate::class.java, expectedTemplateTag) as CredTemplate?
        }

        // Flushed right after saving, so a later findByTag in the same session, for another row of
        // the same upload, finds the new template instead of creating a second one.
        if (credTemplate == null) {
            logger.info("${logPrefix}findOrCreateBioCred: creating ${expectedTemplateTag} CredTemplate for account=${account?.unid} (lazy-seed)")
            credTemplate = CommonCredTemplates.BIO(templateFormat, photoFormat)
            credTemplate.account = account
            dbSession.save(credTemplate)
            dbSession.flush()
        }

        // Step 3: Create a new bio Cred linked to the CredHolder.
        logger.info("${logPrefix}findOrCreateBioCred: creating new bio Cred for credHolder=${credHolder.unid} template=${expectedTemplateTag}")
        // A new Cred with no card data. It opens doors only through the privileges copied below.
        val bioCred = Cred().apply {
            this.credHolder = credHolder
            this.account = account
            this.credTemplate = credTemplate
            this.enabled = true
            this.autoSetName = true // Let the name be auto-generated
        }

        // Copy privBindings from the source card Cred so the bio Cred inherits
        // the same privileges.
        for (cardBinding in sourceCardCred.privBindings) {
            // Copies the priv, effective and expires values of each binding. Bindings added to the
            // card Cred later are not copied onto this bio Cred.
            val bioBinding = CredPrivBinding().apply {
                this.cred = bioCred
                this.priv = cardBinding.priv
                this.effective = cardBinding.effective
                this.expires = cardBinding.expires
            }
            bioCred.privBindings.add(bioBinding)
        }

        logger.info("${logPrefix}findOrCreateBioCred: copied ${sourceCardCred.privBindings.size} privBindings from source card Cred ${sourceCardCred.unid}")

        // Added to the holder's collection before saving, so lookups through credHolder.creds in
        // the same session already see it.
        credHolder.creds.add(bioCred)
        dbSession.save(bioCred)
        dbSession.flush()

        return bioCred
    }

    /**
     * Handles posted templatev10 rows: each fingerprint template is stored as a
     * BioSample on the Cred matching its pin.
     */
    private fun doHandlePostTableRequest_TemplateV10(ctx: Context, dbSession: Session, door: Door, doorState: DoorState, logPrefix: String) {
        // Each line is a templatev10 record, handled in its own try, so a bad line is logged and
        // the rest go on. Rows without pin, template or finger id, or with an unknown finger id,
        // are skipped. The reply templatev10=N counts only stored rows; a body of three good rows
        // and one malformed row answers templatev10=3.
        logger.info("${logPrefix}doHandlePostTableRequest_TemplateV10")

        // Opened before the loop because each row saves and flushes.
        DbFacade.beginTransactionIfNotActive(dbSession)

        val bodyStr = ctx.body()
        // Blank lines are dropped before counting, so a trailing newline does not cost a failed
        // record.
        val lines = bodyStr.split("\r?\n".toRegex()).filter { it.isNotBlank() }

        var processedCount = 0

        for (line in lines) {
            try {
                val recordString = if (line.startsWith("templatev10 ", ignoreCase = true)) {
                    line.substring("templatev10 ".length) // Skip both the prefix and the space (12 characters)
                } else if (line.startsWith("templatev10\t", ignoreCase = true)) {
                    line.substring("templatev10\t".length) // Skip both the tab and the prefix (12 characters)
                } else {
                    line
                }

                val templateV10 = recordDeserializer.deserialize(recordString, TemplateV10::class)
                logger.info("${logPrefix}doHandlePostTableRequest_TemplateV10: parsed template pin=${templateV10.pin} fingerId=${templateV10.fingerId} size=${templateV10.size}")

                // Without a pin there is no credential to attach the template to.
                if (templateV10.pin == null) {
                    logger.warn("${logPrefix}doHandlePostTableRequest_TemplateV10: template has no pin, skipping")
                    continue
                }

                if (templateV10.template == null) {
                    logger.warn("${logPrefix}doHandlePostTableRequest_TemplateV10: template has no template data, skipping")
                    continue
                }

                // Look up the Cred for this pin
                val cred = lookupCredForBioPin(dbSession, templateV10.pin, doorState, logPrefix, "doHandlePostTableRequest_TemplateV10") ?: continue

                // Map fingerId to BioAspect
                val fingerId = templateV10.actualFingerId
                // actualFingerId is used, not the raw fingerId printed above; the two may differ.
                if (fingerId == null) {
                    logger.warn("${logPrefix}doHandlePostTableRequest_TemplateV10: template has no fingerId, skipping")
                    continue
                }

                // An id that BioAspectMapping cannot place is skipped, because the aspect is part
                // of the BioSample's identity.
                val bioAspect = BioAspectMapping.fingerIdToAspect(fingerId)
                if (bioAspect == null) {
                    logger.warn("${logPrefix}doHandlePostTableRequest_TemplateV10: unknown fingerId=${fingerId}, skipping")
                    continue
                }

                // Check for existing BioSample with the same cred, aspect and format — update in place if found
                val existingBioSample = cred.bioSamples.find { it.aspect == bioAspect && it.format == BioFormat.FINGERPRINT_ZK_ACCESS }

                // A sample is identified by credential, aspect and the ZK fingerprint format, so a
                // re-upload of the same finger updates the existing row instead of adding one.
                val isNewBioSample = existingBioSample == null
                val bioSample = if (existingBioSample == null) {
                    logger.info("${logPrefix}doHandlePostTableRequest_TemplateV10: creating new BioSample for cred=${cred.unid} aspect=${bioAspect}")
                    BioSample().apply {
                        this.cred = cred
                    }
                } else {
                    logger.info("${logPrefix}doHandlePostTableRequest_TemplateV10: updating existing BioSample unid=${existingBioSample.unid} for cred=${cred.unid} aspect=${bioAspect}")
                    existingBioSample
                }

                // num is fixed at 0 for fingerprints; the finger is told apart by its aspect
                // alone.
                bioSample.num = 0
                // A missing valid field counts as enabled; only an explicit 0 disables the sample.
                bioSample.enabled = templateV10.valid == null || templateV10.valid != 0
                bioSample.technology = BioTechnology.FINGERPRINT
                bioSample.aspect = bioAspect
                bioSample.format = BioFormat.FINGERPRINT_ZK_ACCESS
                // Duress is taken from the record, and buildBioSampleDataRemoteTag passes it to
                // aspectToFingerId, so it takes part in the device-side finger id.
                bioSample.duress = templateV10.isDuress
                bioSample.enrolled = Date()
                // Falls back to the door's unid when the door has no name.
                bioSample.enrolledBy = "ZK Omni ${door.name ?: door.unid}"
                bioSample.source = BioSampleSource.UNSPECIFIED
                bioSample.formatVersionMajor = 10
                bioSample.formatVersionMinor = 0

                // Only add to cred.bioSamples collection if this is a new BioSample
                // (to avoid duplicate entries)
                if (isNewBioSample) {
                    cred.bioSamples.add(bioSample)
                    dbSession.save(bioSample) // Save to get a unid before BioSampleData references it
                    dbSession.flush()
                }

                // Reuse existing BioSampleData if it exists, otherwise create a new one
                val bioSampleData = bioSample.data ?: BioSampleData(bioSample)
                // The device's base64 text is stored as is, and bytesLen is read back from the
                // decoded bytes afterwards.
                bioSampleData.bytesBase64 = templateV10.template
                bioSampleData.bytesLen = bioSampleData.bytes?.size
                bioSampleData.account = cred.account

                bioSample.data = bioSampleData

                // saveOrUpdate covers both a new sample and an existing one.
                dbSession.saveOrUpdate(bioSample) // This will update if bioSample already has a unid, or save if not yet saved
                dbSession.flush()

                // Populate SyncState so this BioSampleData isn't re-enqueued for upload.
                // Data received from the reader is already on the device — no need to push it back.
                val sourceRemoteTag = buildBioSampleDataRemoteTag(bioSampleData)
                if (sourceRemoteTag != null) {
                    val updateSpec = SyncUpdateSpec.buildUpdate(bioSampleData, sourceRemoteTag, null)
                    doorState.syncStateTracker.execute(dbSession, updateSpec)
                    logger.info("${logPrefix}doHandlePostTableRequest_TemplateV10: marked BioSampleData as synced with remoteTag=${sourceRemoteTag}")
                }

                // Counted only after the sample, its data and its sync record are written.
                processedCount++
                logger.info("${logPrefix}doHandlePostTableRequest_TemplateV10: saved BioSample unid=${bioSample.unid} for cred=${cred.unid}")

            } catch (ex: Exception) {
                logger.warn("${logPrefix}doHandlePostTableRequest_TemplateV10: failed to process record: $ex", ex)
            }
        }

        // The reply names the table and the number of stored rows.
        val result = "templatev10=$processedCount"
        logger.info("${logPrefix}doHandlePostTableRequest_TemplateV10: $result")
        ctx.status(200).result(result)
    }

	/**
	 * Each line is a biophoto record, handled in its own try. The type number selects the
	 * technology, format and aspect. Face and palm photos may be dropped by VL_BIO_PUSH_MODE. In
	 * multi-card mode face and palm photos are stored on a separate bio credential, and other
	 * photos on the looked-up credential. The reply biophoto=N counts stored and deliberately
	 * dropped rows.
	 */
	private fun doHandlePostTableRequest_BioPhoto(
		ctx: Context,
		session: Session,
		door: Door,
		doorState: DoorState,
		logPrefix: String
	) {
		logger.info("${logPrefix}doHandlePostTableRequest_BioPhoto")

		DbFacade.beginTransactionIfNotActive(session)

		val body = ctx.body()
		// Blank lines are removed, so an empty body answers biophoto=0.
		val lines = body.split(Regex("\r?\n"))
			.filter { it.isNotBlank() }

		var processedCount = 0

		for (line in lines) {
			// Strip "biophoto " or "biophoto\t" prefix if present
			val recordLine = when {
				// biophoto followed by a space or a tab is 9 characters, so both prefixes are cut
				// at index 9.
				line.startsWith("biophoto ", ignoreCase = true) -> line.substring(9)
				line.startsWith("biophoto\t", ignoreCase = true) -> line.substring(9)
				else -> line
			}

			try {
				val bioPhoto = recordDeserializer.deserialize(recordLine, BioPhoto::class)
				logger.info("${logPrefix}doHandlePostTableRequest_BioPhoto: parsed biophoto pin=${bioPhoto.pin} type=${bioPhoto.type} size=${bioPhoto.size}")

				if (bioPhoto.pin == null) {
					logger.warn("${logPrefix}doHandlePostTableRequest_BioPhoto: biophoto has no pin, skipping")
					continue
				}
				if (bioPhoto.content == null) {
					logger.warn("${logPrefix}doHandlePostTableRequest_BioPhoto: biophoto has no content, skipping")
					continue
				}

				// For example, type 9 maps to FACE, FACE_JPEG and FACE_PRIMARY, and type 7 to
				// FINGER_VEIN. Types 6, 8 and 10 share PALM_JPEG and PALM_RIGHT, so they update
				// the same sample of one credential. Any other type is skipped.
				val (technology, format, aspect) = when (bioPhoto.type) {
					0, 9 -> Triple(BioTechnology.FACE, BioFormat.FACE_JPEG, BioAspect.FACE_PRIMARY)
					2 -> Triple(BioTechnology.FACE_NEAR_INFRARED, BioFormat.FACE_ZK_ACCESS_NIR, BioAspect.FACE_PRIMARY)
					3 -> Triple(BioTechnology.VOICE, BioFormat.VOICE_ZK_ACCESS, BioAspect.VOICE_PRIMARY)
					4 -> Triple(BioTechnology.IRIS, BioFormat.IRIS_ZK_ACCESS, BioAspect.IRIS_RIGHT)
					5 -> Triple(BioTechnology.RETINA, BioFormat.RETINA_ZK_ACCESS, BioAspect.RETINA_RIGHT)
					6 -> Triple(BioTechnology.PALM_PRINT, BioFormat.PALM_JPEG, BioAspect.PALM_RIGHT)
					8 -> Triple(BioTechnology.PALM_VEIN, BioFormat.PALM_JPEG, BioAspect.PALM_RIGHT)
					10 -> Triple(BioTechnology.PALM, BioFormat.PALM_JPEG, BioAspect.PALM_RIGHT)
					7 -> Triple(BioTechnology.FINGER_VEIN, BioFormat.FINGER_VEIN_ZK_ACCESS, BioAspect.FINGER_VEIN_INDEX_RIGHT)
					else -> {
						logger.warn("${logPrefix}doHandlePostTableRequest_BioPhoto: unsupported biophoto type=${bioPhoto.type}, skipping")
						continue
					}
				}

				// Skip VL biophoto face/palm when VL_BIO_PUSH_MODE is BIODATA_ONLY
				val skipVlFaceOrPalm = (technology == BioTechnology.FACE || technology == BioTechnology.PALM)
					&& VL_BIO_PUSH_MODE == VlBioPushMode.BIODATA_ONLY
				// A deliberately dropped photo is still counted, so the biophoto=N reply covers
				// it.
				if (skipVlFaceOrPalm) {
					logger.info("${logPrefix}doHandlePostTableRequest_BioPhoto: skipping VL ${technology} biophoto inbound (VL_BIO_PUSH_MODE=BIODATA_ONLY)")
					processedCount++
					continue
				}

				// Lookup the Cred by PIN
				val cred = lookupCredForBioPin(session, bioPhoto.pin, doorState, logPrefix, "doHandlePostTableRequest_BioPhoto") ?: continue

				// If this is a face or palm event, find or create a bio cred for this user
				// This allows us to store the face and palm records separately
				// When MULTI_CARD_USER_MODE_ENABLED is false, store all biometric samples directly on the main cred
				val targetCred = when (technology) {
					// A credential without a holder falls back to itself, since
					// findOrCreateBioCred needs a holder.
					BioTechnology.FACE -> if (MULTI_CARD_USER_MODE_ENABLED) {
						cred.credHolder?.let {
							findOrCreateBioCred(
								session,
								it,
								cred,
								templateFormat = BioFormat.FACE_ZK_ACCESS,
								photoFormat = BioFormat.FACE_JPEG,
								logPrefix = logPrefix
							)
						} ?: cred
					} else cred
					// Palm photos follow the face rule, with a palm template tag.
					BioTechnology.PALM -> if (MULTI_CARD_USER_MODE_ENABLED) {
						cred.credHolder?.let {
							findOrCreateBioCred(
								session,
								it,
								cred,
								templateFormat = BioFormat.PALM_ZK_ACCESS,
								photoFormat = BioFormat.PALM_JPEG,
								logPrefix = logPrefix
							)
						} ?: cred
					} else cred
					else -> cred
				}

				// Check for existing BioSample with same aspect and format
				var bioSample = targetCred.bioSamples.find {
					// A sample is identified by aspect and format on the target credential. A
					// second photo of the same type overwrites the first, whatever its index.
					it.aspect == aspect && it.format == format
				}

				val isNew = if (bioSample != null) {
					logger.info("${logPrefix}doHandlePostTableRequest_BioPhoto: updating existing BioSample unid=${bioSample.unid} for cred=${targetCred.unid}")
					false
				} else {
					logger.info("${logPrefix}doHandlePostTableRequest_BioPhoto: creating new BioSample for cred=${targetCred.unid}")
					bioSample = BioSample()
					bioSample.cred = targetCred
					true
				}

				// A missing index becomes 0.
				bioSample.num = bioPhoto.index ?: 0
				bioSample.enabled = true
				bioSample.technology = technology
				bioSample.aspect = aspect
				bioSample.format = format
				// Photos never carry duress, and no format version is set for them.
				bioSample.duress = false
				bioSample.enrolled = Date()
				bioSample.enrolledBy = "ZK Omni ${door.name ?: door.unid}"
				bioSample.source = BioSampleSource.UNSPECIFIED

				if (isNew) {
					targetCred.bioSamples.add(bioSample)
					session.save(bioSample)
					session.flush()
				}

				// Create or update BioSampleData
				val bioSampleData = bioSample.data ?: BioSampleData(bioSample)
				// The photo's base64 content replaces any earlier bytes of the sample.
				bioSampleData.bytesBase64 = bioPhoto.content
				bioSampleData.bytesLen = bioSampleData.bytes?.size
				bioSampleData.account = targetCred.account

				bioSample.data = bioSampleData
				session.saveOrUpdate(bioSample)
				session.flush()

				// Mark BioSampleData as synced
				val remoteTag = buildBioSampleDataRemoteTag(bioSampleData)
				// The remote tag is built from the credential's device pin, so a credential
				// without one cannot be marked synced and its data stays queued for upload.
				if (remoteTag != null) {
					val syncUpdateSpec = SyncUpdateSpec.buildUpdate(bioSampleData, remoteTag, null)
					doorState.syncStateTracker.execute(session, syncUpdateSpec)
					logger.info("${logPrefix}doHandlePostTableRequest_BioPhoto: marked BioSampleData as synced with remoteTag=$remoteTag")
				}

				processedCount++
				logger.info("${logPrefix}doHandlePostTableRequest_BioPhoto: saved BioSample unid=${bioSample.unid} for cred=${targetCred.unid}")

			} catch (e: Exception) {
				logger.warn("${logPrefix}doHandlePostTableRequest_BioPhoto: failed to process record: $e", e)
			}
		}

		// The reply names the table and the number of processed rows.
		val result = "biophoto=$processedCount"
		logger.info("${logPrefix}doHandlePostTableRequest_BioPhoto: ${result}")
		ctx.status(200).result(result)
	}

    /**
     * Each line is a biodata record, handled in its own try. Only palm (type 10) and face (types 9
     * and 0) templates are taken. With BIOPHOTO_ONLY, the companion default, every supported row
     * is acknowledged and dropped before any database work. Otherwise a template is stored on the
     * holder's bio credential in multi-card mode, or on the looked-up credential. The reply
     * biodata=N counts processed rows.
     */
    private fun doHandlePostTableRequest_BioData(
        ctx: Context,
        session: Session,
        door: Door,
        doorState: DoorState,
        logPrefix: String
    ) {

        logger.info("${logPrefix}doHandlePostTableRequest_BioData")

        // Opened before the loop because each row saves and flushes.
        DbFacade.beginTransactionIfNotActive(session)

        val body = ctx.body()

        // Split on any EOL and filter blank lines so multi-record batches
        // deserialize one-per-iteration.
        val lines = body.split(Regex("""\r?\n""")).filter { it.isNotBlank() }

        var processedCount = 0

        for (line in lines) {
            // The prefix is matched without regard to case, and its length gives the cut: biodata
            // plus a space or a tab is 8 characters.
            val recordLine = when {
                line.startsWith("biodata ", ignoreCase = true) -> line.substring("biodata ".length)
                line.startsWith("biodata\t", ignoreCase = true) -> line.substring("biodata\t".length)
                else -> line
            }

            try {
                val bioData = recordDeserializer.deserialize(recordLine, BioData::class)
                logger.info("${logPrefix}doHandlePostTableRequest_BioData: parsed $bioData")

                // Without a pin there is no credential to attach the template to.
                if (bioData.pin == null) {
                    logger.warn("${logPrefix}doHandlePostTableRequest_BioData: biodata has no pin, skipping")
                    continue
                }

                // A row with no template bytes is skipped before the type is examined.
                if (bioData.tmp == null) {
                    logger.warn("${logPrefix}doHandlePostTableRequest_BioData: biodata has no template bytes, skipping")
                    continue
                }

                // Resolve BioTechnology / BioFormat / BioAspect from BioData.type.
                // Only PALM and FACE are supported today; other types are logged and skipped.
                val (technology, format, aspect) = when (bioData.type) {
                    // The type also fixes the remote tag built later: PALM_ZK_ACCESS gives
                    // BIODATA:<pin>:10 and FACE_ZK_ACCESS gives BIODATA:<pin>:9.
                    10 -> Triple(BioTechnology.PALM, BioFormat.PALM_ZK_ACCESS, BioAspect.PALM_RIGHT)
                    9, 0 -> Triple(BioTechnology.FACE, BioFormat.FACE_ZK_ACCESS, BioAspect.FACE_PRIMARY)
                    else -> {
                        logger.warn("${logPrefix}doHandlePostTableRequest_BioData: no template BioFormat for biodata type=${bioData.type}, skipping (only PALM/FACE templates supported today)")
                        continue
                    }
                }

                // Rows dropped by this mode are counted, so biodata=N includes them.
                if (VL_BIO_PUSH_MODE == VlBioPushMode.BIOPHOTO_ONLY) {
                    logger.info("${logPrefix}doHandlePostTableRequest_BioData: skipping VL $format biodata inbound (VL_BIO_PUSH_MODE=BIOPHOTO_ONLY)")
                    ++processedCount
                    continue
                }
                val pin = bioData.pin

                // Look up Cred by pin.
                val cred = lookupCredForBioPin(session, pin, doorState, logPrefix, "doHandlePostTableRequest_BioData") ?: continue

                // Only ZK template formats reach this point, so the else branch cannot be taken
                // with the mapping above.
                val destCred = when (format) {
                    BioFormat.FACE_ZK_ACCESS -> {
                        if (MULTI_CARD_USER_MODE_ENABLED) {
                            cred.credHolder?.let { credHolder ->
                                findOrCreateBioCred(session, credHolder, cred, BioFormat.FACE_ZK_ACCESS, BioFormat.FACE_JPEG, logPrefix)
                            } ?: cred
                        } else {
                            cred
                        }
                    }
                    BioFormat.PALM_ZK_ACCESS -> {
                        if (MULTI_CARD_USER_MODE_ENABLED) {
                            cred.credHolder?.let { credHolder ->
                                findOrCreateBioCred(session, credHolder, cred, BioFormat.PALM_ZK_ACCESS, BioFormat.PALM_JPEG, logPrefix)
                            } ?: cred
                        } else {
                            cred
                        }
                    }
                    else -> cred
                }

                // Find-or-create BioSample on the destination Cred by (aspect, format).
                val existing = destCred.bioSamples.firstOrNull { it.aspect == aspect && it.format == format }
                val bioSample: BioSample
                val isNew: Boolean
                if (existing != null) {
                    logger.info("${logPrefix}doHandlePostTableRequest_BioData: updating existing BioSample unid=${existing.unid} for cred=${destCred.unid} format=$format")
                    bioSample = existing
                    isNew = false
                } else {
                    logger.info("${logPrefix}doHandlePostTableRequest_BioData: creating new BioSample for cred=${destCred.unid} format=$format")
                    bioSample = BioSample()
                    bioSample.cred = destCred
                    isNew = true
                }

                // Populate metadata.
                bioSample.num = bioData.index ?: 0
                // A missing valid field counts as enabled; only an explicit 0 disables the sample.
                bioSample.enabled = bioData.valid == null || bioData.valid != 0
                bioSample.technology = technology
                bioSample.aspect = aspect
                bioSample.format = format
                // A missing duress field counts as not duress.
                bioSample.duress = (bioData.duress ?: 0) != 0
                bioSample.enrolled = Date()
                bioSample.enrolledBy = "ZK Omni ${door.name ?: door.unid}"
                bioSample.source = BioSampleSource.UNSPECIFIED
                // Unlike photos, templates record the major and minor format versions the device
                // reports.
                bioSample.formatVersionMajor = bioData.majorVer
                bioSample.formatVersionMinor = bioData.minorVer

                if (isNew) {
                    destCred.bioSamples.add(bioSample)
                    session.save(bioSample)
                    session.flush()
                }

                // BioSampleData carries the template bytes.
                val bioSampleData = bioSample.data ?: BioSampleData(bioSample)
                // bytesLen is read back after setting the base64 text, so it is the decoded
                // length.
                bioSampleData.bytesBase64 = bioData.tmp
                bioSampleData.bytesLen = bioSampleData.getBytes()?.size
                bioSampleData.account = destCred.account
                bioSample.data = bioSampleData

                session.saveOrUpdate(bioSample)
                session.flush()

                // Plan a sync-update with the canonical remoteTag so the inbound
                // BioSampleData is marked as synced.
                val remoteTag = buildBioSampleDataRemoteTag(bioSampleData)
                // A credential without a device pin gets no remote tag, so its data is not marked
                // synced and stays queued for upload.
                if (remoteTag != null) {
                    val syncUpdateSpec = SyncUpdateSpec.buildUpdate(
                        bioSampleData,
                        remoteTag,
                        null
                    )
                    doorState.syncStateTracker.execute(session, syncUpdateSpec)
                    logger.info("${logPrefix}doHandlePostTableRequest_BioData: marked BioSampleData as synced with remoteTag=$remoteTag")
                }

                ++processedCount

                logger.info("${logPrefix}doHandlePostTableRequest_BioData: saved BioSample unid=${bioSample.unid} for cred=${destCred.unid}")
            } catch (e: Exception) {
                logger.warn("${logPrefix}doHandlePostTableRequest_BioData: failed to process record: $e", e)
            }
        }

        // The reply names the table and the number of processed rows.
        val result = "biodata=$processedCount"
        logger.info("${logPrefix}doHandlePostTableRequest_BioData: $result")
        ctx.status(200).result(result)
    }

    /**
     * An options upload is parsed only to check it. A body that fails to parse gets a 400
     * registry=error reply; otherwise the reply is OK.
     */
    private fun doHandlePostTableRequest_Options(
        ctx: Context,
        session: Session,
        door: Door,
        doorState: DoorState,
        logPrefix: String
    ) {

        logger.info("${logPrefix}doHandlePostTableRequest_Options")

        val body = ctx.body()
        logger.info("${logPrefix}doHandlePostTableRequest_Options: $body")

        val deserializer = CommaSeparatedFormDataDeserializer()

        val properties = try {
            deserializer.deserialize(ctx.body())
        } catch (e: Exception) {
            logger.warn("${logPrefix}doHandlePostTableRequest_Options: Unable to deserialize form data: $e", e)
            ctx
                .status(400)
                .result("registry=error\nError=Unable to deserialize form data")
            return
        }

        val result = "OK"
        logger.info("${logPrefix}doHandlePostTableRequest_Options: $result")
        ctx.status(200).result(result)
    }

    /**
     * Ping only stamps lastPing in memory. The database learns of it when updateDoorDevState next
     * runs, from reportOnline or from the periodic DevStateRunnable_SingleDoor.
     */
    private fun doHandleGetPing(
        ctx: Context,
        session: Session,
        door: Door,
        doorState: DoorState,
        logPrefix: String
    ) {

        if (logger.isDebugEnabled) {
            logger.debug("${logPrefix}doHandleGetPing")
        }

        //Capture last ping time-stamp
        doorState.lastPing = System.currentTimeMillis()


        val result = "OK"
        if (logger.isDebugEnabled) {
            logger.debug("${logPrefix}doHandleGetPing: $result")
        }
        ctx.status(200).result(result)
    }

	// Answers a device's GET request: pending one-shot commands first, otherwise the batch of sync changes.
	private fun doHandleGetRequest(
		ctx: Context,
		session: Session,
		door: Door,
		doorState: DoorState,
		logPrefix: String
	) {
		// Precedence, highest first: GET OPTIONS, SET OPTIONS, control device, upgrade, multi-card
		// batch, first-card batch, reconcile batch, then the sync batch. Only one pending item
		// goes out per poll, and its field is cleared before the reply, so it is sent once.
		// Pending items take a new command id at drain time. The three pre-built batches already
		// carry their ids.
		if (logger.isTraceEnabled) logger.trace("${logPrefix}doHandleGetRequest")

	    // Drained first, so right after addDoorState or a resync the options cycle runs before any
	    // sync change is sent.
	    val pendingGetOptionsCommand: GetOptionsCommand? = doorState.pendingGetOptionsCommand

		if (pendingGetOptionsCommand != null) {
			doorState.pendingGetOptionsCommand = null

		    logger.info("${logPrefix}doHandleGetRequest: pendingGetOptionsCommand=$pendingGetOptionsCommand")

		    // Example: with commandId 17, this command goes out as 17 and the counter becomes 18.
		    pendingGetOptionsCommand.commandId = doorState.commandId
			doorState.commandId++

	        val resultStr: String = pendingGetOptionsCommand.toCommandString()
	        logger.info("${logPrefix}doHandleGetRequest:\n" + truncateBigPayloadsForLogging(resultStr))

	        ctx.status(200)
	        ctx.result(resultStr)
	        return
		}

	    // Built by doHandleGetOptionsResult from the GET OPTIONS reply, so it normally goes out on
	    // the poll after that reply.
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

	    // Set by DoorMomentaryUnlockTask or by doorReboot_singleDev_correctThread. A newer command
	    // replaces one that has not yet been drained.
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

		    // The upgrade is the only drained command whose object is kept: handleGetFile checks
		    // its softwareUpdateUnid, and handleUpgradeResult compares its commandId.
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
		// Pre-built by buildMultiCardMappings with ids already assigned, so it is sent as is and
		// the counter is not touched.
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
		// Pre-built by buildFirstCardRecords or by the delete-all in doHandleGetOptionsResult,
		// with ids already assigned.
		if (pendingFirstCardCommands != null) {
			doorState.pendingFirstCardCommands = null

			logger.info("${logPrefix}doHandleGetRequest: pendingFirstCardCommands (${pendingFirstCardCommands.length} chars)")
			logger.info("${logPrefix}doHandleGetRequest:\n" + truncateBigPayloadsForLogging(pendingFirstCardCommands))

			ctx.status(200)
			ctx.result(pendingFirstCardCommands)
			return
		}

		val pendingReconcileCommands: String? = doorState.pendingReconcileCommands
		// Built by doHandlePostQueryData_TableData. Its command ids were added to
		// untrackedCommandIds, so their devicecmd replies are accepted without a spec.
		if (pendingReconcileCommands != null) {
			doorState.pendingReconcileCommands = null

			logger.info("${logPrefix}doHandleGetRequest: pendingReconcileCommands:\n" + pendingReconcileCommands)

			ctx.status(200)
			ctx.result(pendingReconcileCommands)
	        return
		}

		// The builder starts at the door's counter and hands out ids as commands are added. The
		// counter is copied back after the loop, so the ids of this batch are never reused.
		val commandBuilder = CommandBuilder(doorState.commandId, logPrefix)
		val taskElements: MutableList<ApiSyncTaskElement> = mutableListOf()
		var count = 0

		// Per-poll dedup set for MulCardCred users; it lives only for this poll cycle.
		val seenMulCardCredHolderUnids = mutableSetOf<Int>()
		// Per-poll dedup of the credential revocations queued in this batch.
		val revokedPinsThisBatch = mutableSetOf<Int>()

		if (doorState.userReconcilePending) {
			// One-shot: read back the device's user table.
			doorState.userReconcilePending = false
			// The query's id is marked untracked, so its devicecmd reply is accepted without a
			// warning. The table itself comes back through querydata.
			doorState.untrackedCommandIds().add(commandBuilder.query("user").commandId)
		}

		for (syncObjType: SyncObjType in syncObjTypes) {
			if (logger.isTraceEnabled) logger.trace("${doorState.logPrefix}doHandleGetRequest: checking $syncObjType")

			val pojoClass = syncObjType.domainClass
			// The cap from maxChanges; a type with no entry passes -1.
			val max: Int = maxChanges[syncObjType] ?: -1
			val linkedSyncObjTypes: Set<SyncObjType> = buildLinkedSyncObjSubTypes(syncObjType)

			// For CRED, the query also picks up changes of the linked CRED_HOLDER objects. The map
			// is required to hold INSERT, UPDATE and DELETE lists, hence the non-null assertions.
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

			// Processed in the order inserts, updates, deletes, within each type.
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

				// The object is gone or no longer belongs to this door. A credential turns into a
				// revocation, a shared biometric row is settled, and anything else becomes a
				// delete built from the stored remote tag.
				if (oRaw == null || !doorState.syncStateTracker.passesFilters(oRaw)) {
					// The object is gone or no longer passes the filters: revoke the cred, or remove
					// the object from the device.
					if (syncObjType == SyncObjType.CRED) {
						val syncUpdateSpecDelete = SyncUpdateSpec.buildDelete(pojoClass, element.objUnid)
						// Revocations are queued by addCredRevocation and are not counted, so they
						// do not count toward the batch size either.
						addCredRevocation(doorState, session, element, pojoClass, null, syncUpdateSpecDelete, revokedPinsThisBatch, taskElements)
						continue
					}
					if (syncObjType == SyncObjType.BIO_SAMPLE_DATA) {
						// Settled without a device delete when the device row is still shared.
						if (settleBioDeleteSharingDeviceRow(doorState, session, element)) continue
					}
					val syncUpdateSpecDelete = SyncUpdateSpec.buildDelete(pojoClass, element.objUnid)

					// The task element carries the delete spec, so an accepted delete removes the
					// sync record.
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

				    // Added even when no delete could be built. Such an element yields no command
				    // and no spec mapping, so its sync record is left as it was.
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

				// The update spec is built from the fresh object: for biometrics it carries the
				// device row's remote tag, and for credentials it gets the holder as a child spec.
				val taskElementUpdate = ApiSyncTaskElement(element, syncObjType, pojoClass, element.objUnid, oRaw, buildSyncUpdateSpecUpdate(linkedSyncObjTypes, oRaw))

				// Don't re-queue a change the device has already rejected repeatedly for this same version.
				val skipDueToParked = doorState.isParkedForRejection(syncObjType, element.objUnid, taskElementUpdate.syncUpdateSpec?.objVersion)
				if (skipDueToParked && logger.isDebugEnabled) logger.debug("${doorState.logPrefix}doHandleGetRequest: ${pojoClass.simpleName}: skipping unid=${element.objUnid}, parked after repeated device rejection")

				// Four checks, and any one of them keeps the object off the device this poll. A
				// skipped element is still added below, but it carries neither an update nor a
				// delete, so it sends nothing.
				if (!skipDueToSubType && !skipDueToParked && !skipDueToFilter(doorState, oRaw) && !skipBioWithoutDeviceAccess(doorState, oRaw)) {
					try {
						if (logger.isDebugEnabled) logger.debug("${doorState.logPrefix}doHandleGetRequest: ${pojoClass.simpleName}: adding ${ObjRef(pojoClass, oRaw)}")

						// May throw SkipDomainObjectException or
						// UnconvertableDomainObjectException, handled below as a revocation or a
						// delete rather than as an error.
						domain2ApiUpdate(doorState, taskElementUpdate, session, seenMulCardCredHolderUnids)
						count++

						if (syncObjType == SyncObjType.CRED) {
							// An update was built, but if the credential is disabled or expired
							// its biometrics are also queued for removal; a valid credential adds
							// nothing here.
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
									// Storing REVOKED_REMOTE_TAG marks the element as revoked. A
									// later revocation of the same element finds this tag in
									// addCredRevocation and settles without device commands.
									it.remoteTag = REVOKED_REMOTE_TAG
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
							// The delete is attached to the update element, so its commands are
							// mapped to the update spec. Once the device accepts the delete, the
							// sync record reaches the object's current version.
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


		// Second pass: each element becomes device commands, and every command id is mapped to the
		// element's spec so the devicecmd reply can apply it.
		for (taskElement in taskElements) {
			val apiDelete: Any? = taskElement.apiDelete

			val credRevocation = apiDelete as? CredRevocation
			if (credRevocation != null) {
				// Revocations build their own commands and mappings, including per-biometric
				// specs, so the generic mapping below is skipped.
				addCredRevocationCommands(doorState, commandBuilder, credRevocation, taskElement.syncUpdateSpec!!)
				continue
			}

			// An element with an update sends the update and ignores any delete it also carries;
			// only elements without an update send their delete.
			val commands: List<TableRecordCommand> = if (taskElement.apiUpdate != null) {
				when (taskElement.syncObjType) {
					SyncObjType.HOL_TYPE -> {
						// HOL_TYPE produces no commands
						emptyList()
					}
					SyncObjType.HOL -> {
						// Unchecked cast: domain2ApiUpdate stores a List<Holiday> for HOL. A value
						// of another type becomes an empty list and sends nothing.
						val holidayList: List<Holiday> = taskElement.apiUpdate as? List<Holiday> ?: emptyList()
						holidayList.map { commandBuilder.update(it) }
					}
					SyncObjType.SCHED -> {
						listOf(commandBuilder.update(taskElement.apiUpdate as TimeZone))
					}
					SyncObjType.CRED -> {
						// A UserTuple may expand to several commands. A multi-card update sends
						// the user tuple first, when present (only for the holder's first
						// credential in this poll), then the card record.
						when (val apiUpdate = taskElement.apiUpdate) {
							is UserTuple -> commandBuilder.update(apiUpdate)
							is MulCardCredApiUpdate -> {
								val cmds = mutableListOf<TableRecordCommand>()
								apiUpdate.userTuple?.let { cmds.addAll(commandBuilder.update(it)) }
								cmds.add(commandBuilder.update(apiUpdate.mulCardUser))
								cmds
							}
							else -> throw IllegalStateException("Unexpected apiUpdate type for CRED: ${apiUpdate?.javaClass?.name}")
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
						// One HolidayDelete per distinct date, as built by domain2ApiDelete.
						// Deletes for which the builder returns null are dropped.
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

			// Every command of the element maps to the same spec, so a reply to any one of them
			// applies it. Synchronized because doHandleDeviceCmd removes entries from the same
			// map.
			if (commands.isNotEmpty()) {
				synchronized(doorState.syncUpdateSpecsByCommandId) {
					// create mapping of commandId -> SyncUpdateSpec in the doorState
					//     this is for remembering the original SyncUpdateSpec for each TableRecordCommand
					//     that was sent to the device, so that when the device replies with the commandId,
					//     we can lookup in 'syncUpdateSpecsByCommandId'.
					if (taskElement.syncUpdateSpec != null) {
						// An element without a spec maps nothing, and its replies are logged as
						// having no syncUpdateSpec.
						commands.forEach { doorState.syncUpdateSpecsByCommandId[it.commandId] = taskElement.syncUpdateSpec!! }
					}
				}
			}
		}

		// pick up the command id the builder may have advanced
		doorState.commandId = commandBuilder.commandId

	    // With nothing to send, the reply is OK, and the counter copied above is unchanged.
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

	    // Every command of the batch goes into a single reply body, which is logged in truncated
	    // form.
	    val resultStr: String = commandBuilder.build()
		logger.info("${logPrefix}doHandleGetRequest:\n" + truncateBigPayloadsForLogging(resultStr))

	    ctx.status(200)
		ctx.result(resultStr)
	}

    /**
     * Each line starting with ID= is one command result: its spec is looked up by command id, then
     * applied, counted as a rejection, or found untracked, and an UPGRADE result is also recorded.
     * Other lines belong to the command before them; lines after a GET OPTIONS result go to
     * doHandleGetOptionsResult, each line on its own. The reply echoes every result as
     * ID=..&Return=..&CMD=.. .
     */
    private fun doHandleDeviceCmd(ctx: Context, session: Session, door: Door, doorState: DoorState, logPrefix: String) {
        val body = ctx.body()
        logger.info("${logPrefix}doHandleDeviceCmd: $body")
        val lines = body.split("\r?\n".toRegex())
        val resultLines = mutableListOf<String>()
        var prevDeviceCmd: DeviceCmd? = null
        lines.filter{ !it.isBlank() }.forEach { line ->
            if (line.startsWith("ID=")) {
                // A line that fails to parse ends the whole method with 400. Results handled
                // before it keep their effects, and the caller still writes the DoorState back and
                // commits.
                val parsed = try {
                    DeviceCmd.parse(line)
                } catch (e: Exception) {
                    logger.warn("${logPrefix}doHandleDeviceCmd: offending line: $line")
                    logger.warn("${logPrefix}doHandleDeviceCmd: failed to parse line: $e", e)
                    ctx.status(400).result("Invalid body")
                    return
                }
                if (parsed.returnValue != 0) {
                    logger.warn("${logPrefix}doHandleDeviceCmd: $parsed")
                } else {
                    logger.info("${logPrefix}doHandleDeviceCmd: $parsed")
                }
                // remove, not get, so each command id is applied at most once even if the device
                // repeats the result.
                val syncUpdateSpec = synchronized(doorState.syncUpdateSpecsByCommandId) {
                    doorState.syncUpdateSpecsByCommandId.remove(parsed.commandId)
                }
                if (syncUpdateSpec == null) {
                    // Untracked ids come from the user query and the reconcile deletes; their
                    // entry is consumed, and nothing else is done.
                    if (doorState.untrackedCommandIds().remove(parsed.commandId)) {
                        // Expected: an untracked command whose result we don't record against any object.
                    } else {
                        logger.warn("${logPrefix}doHandleDeviceCmd: no syncUpdateSpec for commandId=${parsed.commandId}")
                    }
                } else if (parsed.returnValue != 0) {
                    // The controller rejected this object's command (Return != 0). Do NOT mark
                    // it synced, so it is retried on the next poll. Once noteRejection reports
                    // it as parked (after MAX_REJECTED_ATTEMPTS), it is no longer re-sent until
                    // it changes or the door is resynced.
                    val objType = syncUpdateSpec.objType
                    val objUnid = syncUpdateSpec.objUnid
                    // With MAX_REJECTED_ATTEMPTS of 2, the second rejection of the same object
                    // version parks it. For example, a credential at version 5 that is rejected
                    // twice with -1004 is no longer sent while its version stays 5.
                    val nowParked = doorState.noteRejection(
                        objType, objUnid, syncUpdateSpec.objVersion, parsed.returnValue,
                        MAX_REJECTED_ATTEMPTS)
                    logger.warn("${logPrefix}doHandleDeviceCmd: device rejected commandId=${parsed.commandId} " +
                        "(${parsed.commandType}) for ${syncUpdateSpec.objType} unid=${syncUpdateSpec.objUnid} " +
                        "with ${zkOmniReturnCodeText(parsed.returnValue)}; sync state NOT advanced" +
                        (if (nowParked) "; parked, it will not be re-sent until it changes or the door is resynced"
                         else "; will retry on the next poll"))
                    if (nowParked) {
                        raiseRejectionParkedEvt(session, door, doorState, logPrefix, syncUpdateSpec, parsed.returnValue)
                    }
                } else {
                    logger.info("${logPrefix}doHandleDeviceCmd: syncUpdateSpec for commandId=${parsed.commandId}: $syncUpdateSpec")
                    // An accepted result clears any rejection tracking for this object.
                    doorState.clearRejection(syncUpdateSpec.objType, syncUpdateSpec.objUnid)
                    DbFacade.beginTransactionIfNotActive(session)
                    doorState.syncStateTracker.execute(session, syncUpdateSpec)
                }
                // Checked regardless of spec, since an UPGRADE is not a sync change and has none.
                if (parsed.commandType == "UPGRADE") {
                    handleUpgradeResult(session, door, doorState, logPrefix, parsed)
                }
                val resultLine = "ID=${parsed.commandId}&Return=${parsed.returnValue}&CMD=${parsed.commandType}"
                if (parsed.returnValue != 0) {
                    logger.warn("${logPrefix}doHandleDeviceCmd: $resultLine")
                } else {
                    logger.info("${logPrefix}doHandleDeviceCmd: $resultLine")
                }
                resultLines.add(resultLine)
                prevDeviceCmd = parsed
                return@forEach
            }
            // These two lines log at info level with no door prefix.
            logger.info("prevDeviceCmd: $prevDeviceCmd")
            logger.info("non-command-response line: $line")
            // Only a GET OPTIONS result gives meaning to the lines that follow it; after other
            // commands they are logged and ignored.
            when (prevDeviceCmd?.commandType) {
                "GET OPTIONS" -> {
                    doHandleGetOptionsResult(line, ctx, session, door, doorState, logPrefix)
                }
                else -> {}
            }

        }
        // Results are joined by three CRLFs. Two results give ID=5&Return=0&CMD=X, then three
        // CRLFs, then ID=6&Return=0&CMD=Y.
        val result = resultLines.joinToString("\r\n\r\n\r\n")
        logger.info("${logPrefix}doHandleDeviceCmd: responding with $result")
        ctx.status(200).result(result)
    }

    /**
     * A table-data reply goes to doHandlePostQueryData_TableData, which writes its own reply. Any
     * other body is treated as a GET OPTIONS reply. If that body cannot be parsed, the exception
     * reaches the route's handlers, and the caller's write-back and commit are skipped.
     */
    private fun doHandlePostQueryData(ctx: Context, session: Session, door: Door, doorState: DoorState, logPrefix: String) {
        if (ctx.queryParam("type") == QUERY_DATA_TYPE_TABLE_DATA) {
            doHandlePostQueryData_TableData(ctx, session, doorState, logPrefix, ctx.queryParam("tablename"))
            return
        }
        val body = ctx.body()
        logger.info("${logPrefix}doHandlePostQueryData: $body")
        doHandleGetOptionsResult(body, ctx, session, door, doorState, logPrefix)
        val result = "OK"
        logger.info("${logPrefix}doHandlePostQueryData: responding with $result")
        ctx.status(200).result(result)
    }

    /**
     * Compares each reported option with the value the door's configuration calls for, and adds
     * each difference to one comma-separated SET OPTIONS parameter. For example, with MachineTZ
     * already right, DaylightSavingTimeOn reported 1 on a door that ignores daylight saving, and
     * Door1InTimeAPB reported 0 on a door with timed door-level APB and no duration, the parameter
     * is DaylightSavingTimeOn=0,Door1InTimeAPB=60. Multi-card and first-card batches are rebuilt
     * on every call.
     */
    private fun doHandleGetOptionsResult(body: String, ctx: Context, session: Session, door: Door, doorState: DoorState, logPrefix: String) {
        val deserializer = CommaSeparatedFormDataDeserializer()
        val properties = try {
            deserializer.deserialize(body)
        } catch (e: Exception) {
            logger.warn("${doorState.logPrefix}doHandleGetOptionsResult: Unable to deserialize form data: $e", e)
            // Rethrown, so doHandlePostQueryData never answers OK for a body it could not read.
            throw e
        }
        val firmwareVersion = properties["FirmVer"]
        val machineTz = properties["MachineTZ"]
        val daylightSavingsTimesOn = properties["DaylightSavingTimeOn"]
        val daylightSavingsTimeMode = properties["DLSTMode"]

        // Compute the current desired parameters from the door
        val doorTimeZone = DbFacade.getTimeZone(door, DateTimeZone.getDefault().id)
        val dateTimeZone = DateTimeZone.forID(doorTimeZone)
        // The standard offset, without daylight saving, taken at the current instant; daylight
        // saving is left to the device through DaylightSavingTimeOn.
        val standardOffset = dateTimeZone.getStandardOffset(System.currentTimeMillis())
        val ignoreDaylightSavings = door.ignoreDaylightSavings ?: false

        logger.info("${logPrefix}doHandleGetOptionsResult: doorTimeZone=$doorTimeZone, standardOffset=$standardOffset, ignoreDaylightSavings=$ignoreDaylightSavings, " +
            "reported MachineTZ=$machineTz DaylightSavingTimeOn=$daylightSavingsTimesOn DLSTMode=$daylightSavingsTimeMode")

        var setOptionsCommandParam = ""
        val targetMachineTz = doorState.domain2ZkOmni.formatTimeZoneOffset(standardOffset)
        // Daylight saving is on unless the door ignores it; a null ignoreDaylightSavings counts as
        // false.
        val targetDaylightSavingsTimesOn = if (ignoreDaylightSavings) "0" else "1"

        // Compared as strings, so a value the device did not report (null) always counts as
        // different and is set.
        if (machineTz != targetMachineTz) {
            logger.info("${logPrefix}doHandleGetOptionsResult: MachineTZ needs to be updated $machineTz->$targetMachineTz")
            if (setOptionsCommandParam.length > 0) {
                setOptionsCommandParam += ","
            }
            setOptionsCommandParam += "MachineTZ=$targetMachineTz"
        } else {
            logger.info("${logPrefix}doHandleGetOptionsResult: MachineTZ is already correct: $machineTz")
        }
        if (daylightSavingsTimesOn != targetDaylightSavingsTimesOn) {
            logger.info("${logPrefix}doHandleGetOptionsResult: DaylightSavingTimeOn needs to be updated $daylightSavingsTimesOn->${targetDaylightSavingsTimesOn}")
            if (setOptionsCommandParam.length > 0) {
                setOptionsCommandParam += ","
            }
            setOptionsCommandParam += "DaylightSavingTimeOn=$targetDaylightSavingsTimesOn"
        } else {
            logger.info("${logPrefix}doHandleGetOptionsResult: DaylightSavingTimeOn is already correct: $daylightSavingsTimesOn")
        }

        // Door1InTimeAPB - timed anti-passback duration; only used for door-level timed APB
        // (defaulting to 60), otherwise 0
        val door1InTimeApb = properties["Door1InTimeAPB"]
        val apbConfig = door.doorConfig?.apbConfig
        // Only door-level timed anti-passback gives a non-zero duration. Every other case,
        // including no APB configuration, targets 0.
        val targetApbDuration = if (apbConfig != null && apbConfig.apbMethod == ApbMethod.DOOR && (apbConfig.apbTimed ?: false)) {
            apbConfig.apbTimedDuration ?: DEFAULT_APB_DURATION_SECONDS
        } else {
            0
        }
        val targetApbDurationStr = targetApbDuration.toString()

        if (door1InTimeApb != targetApbDurationStr) {
            logger.info("${logPrefix}doHandleGetOptionsResult: Door1InTimeAPB needs to be updated $door1InTimeApb->${targetApbDurationStr}")
            if (setOptionsCommandParam.length > 0) {
                setOptionsCommandParam += ","
            }
            setOptionsCommandParam += "Door1InTimeAPB=$targetApbDurationStr"
        } else {
            logger.info("${logPrefix}doHandleGetOptionsResult: Door1InTimeAPB is already correct: $door1InTimeApb")
        }

        // MulCardUserFunOn - Multi-user mode
        val mulCardUserFunOn = properties["MulCardUserFunOn"]
        // Follows the companion flag, so the device's multi-card user function matches the pin
        // space used in domain2ApiUpdate.
        val targetMulCardUserFunOn = if (MULTI_CARD_USER_MODE_ENABLED) "1" else "0"

        if (mulCardUserFunOn != targetMulCardUserFunOn) {
            logger.info("${logPrefix}doHandleGetOptionsResult: MulCardUserFunOn needs to be updated $mulCardUserFunOn->${targetMulCardUserFunOn}")
            if (setOptionsCommandParam.length > 0) {
                setOptionsCommandParam += ","
            }
            setOptionsCommandParam += "MulCardUserFunOn=$targetMulCardUserFunOn"
        } else {
            logger.info("${logPrefix}doHandleGetOptionsResult: MulCardUserFunOn is already correct: $mulCardUserFunOn")
        }

        // Multi-Card Open Door settings
        val door1MultiCardOpenDoor = properties["Door1MultiCardOpenDoor"]
        val multiCredRestriction = door.doorConfig?.multiCredDoorAccessRestriction
        // Multi-card opening is enabled whenever the door has a multi-credential restriction.
        val multiCardEnabled = multiCredRestriction != null
        val targetMultiCardOpenDoor = if (multiCardEnabled) "1" else "0"

        logger.info("${logPrefix}doHandleGetOptionsResult: multiCredRestriction=${multiCredRestriction?.unid}, multiCardEnabled=$multiCardEnabled, " +
            "reported Door1MultiCardOpenDoor=$door1MultiCardOpenDoor")

        if (door1MultiCardOpenDoor != targetMultiCardOpenDoor) {
            logger.info("${logPrefix}doHandleGetOptionsResult: Door1MultiCardOpenDoor needs to be updated $door1MultiCardOpenDoor->${targetMultiCardOpenDoor}")
            if (setOptionsCommandParam.length > 0) {
                setOptionsCommandParam += ","
            }
            setOptionsCommandParam += "Door1MultiCardOpenDoor=$targetMultiCardOpenDoor"
        } else {
            logger.info("${logPrefix}doHandleGetOptionsResult: Door1MultiCardOpenDoor is already correct: $door1MultiCardOpenDoor")
        }

        // Build multi-card mappings if enabled
        if (multiCardEnabled && multiCredRestriction != null) {
            buildMultiCardMappings(doorState, multiCredRestriction, session, logPrefix)
        } else {
            // Clear mappings if multi-card is disabled
            doorState.credHolderTypeGroupMap.clear()
        }

        // Door1FirstCardOpenDoor - First-card unlock (首卡开门制) settings
        val door1FirstCardOpenDoor = properties["Door1FirstCardOpenDoor"]
        val defaultDoorMode = door.doorConfig?.defaultDoorMode
        // Only an explicit true enables first-card opening; a missing default door mode counts as
        // disabled.
        val firstCardEnabled = defaultDoorMode?.firstCredUnlock == true
        val targetFirstCardOpenDoor = if (firstCardEnabled) "1" else "0"

        logger.info("${logPrefix}doHandleGetOptionsResult: defaultDoorMode.firstCredUnlock=${defaultDoorMode?.firstCredUnlock}, " +
            "firstCardEnabled=$firstCardEnabled, reported Door1FirstCardOpenDoor=$door1FirstCardOpenDoor")

        if (door1FirstCardOpenDoor != targetFirstCardOpenDoor) {
            logger.info("${logPrefix}doHandleGetOptionsResult: Door1FirstCardOpenDoor needs to be updated $door1FirstCardOpenDoor->${targetFirstCardOpenDoor}")
            if (setOptionsCommandParam.length > 0) {
                setOptionsCommandParam += ","
            }
            setOptionsCommandParam += "Door1FirstCardOpenDoor=$targetFirstCardOpenDoor"
        } else {
            logger.info("${logPrefix}doHandleGetOptionsResult: Door1FirstCardOpenDoor is already correct: $door1FirstCardOpenDoor")
        }

        // Manage first-card access records if enabled
        if (firstCardEnabled) {
            buildFirstCardRecords(doorState, door, session, logPrefix)
        } else {
            // Clear any existing first-card records when disabled
            // Build a delete-all command for first-card
            val commandBuilder = CommandBuilder(doorState.commandId, logPrefix)
            commandBuilder.delete(FirstCardDelete.ALL)
            val commandsStr = commandBuilder.build()
            if (commandsStr.length > 0) {
                doorState.pendingFirstCardCommands = commandsStr
                doorState.commandId = commandBuilder.commandId
                logger.info("${logPrefix}doHandleGetOptionsResult: Built delete-all command for first-card (disabled)")
            }
        }

        // A SET OPTIONS is created only when something differs, and it replaces any SET still
        // pending. Its id is set when doHandleGetRequest drains it.
        if (setOptionsCommandParam.length > 0) {
            logger.info("${logPrefix}doHandleGetOptionsResult: setting pendingSetOptionsCommand using: $setOptionsCommandParam")
            val command = SetOptionsCommand(COMMAND_ID_TO_BE_SET_LATER, setOptionsCommandParam)
            doorState.pendingSetOptionsCommand = command
        }
        // Missing from the reply means nothing is written, so the stored version is kept.
        if (firmwareVersion != null) {
            dbFacade.changeDevAspectState(
                    doorState.logPrefix,
                    session,
                    doorState.doorRef.unid,
                    DataDelta(DevAspect.SOFTWARE_VERSION, firmwareVersion))
        }
    }

    /**
     * Build multi-card restriction commands for a door.
     *
     * @param doorState door process state
     * @param restriction the MultiCredDoorAccessRestriction
     * @param session Hibernate session
     * @param logPrefix log prefix string
     */
    private fun buildMultiCardMappings(
        doorState: DoorState,
        restriction: MultiCredDoorAccessRestriction,
        session: Session,
        logPrefix: String
    ) {
        // Gives each credential holder type in the restriction a group, then queues a delete-all
        // followed by one multi-card record. The batch and the advanced counter are stored only
        // when the builder produced commands; otherwise the pending batch is cleared.
        val domain2ZkOmni = doorState.domain2ZkOmni
        // Assign groups to all CredHolderTypes in this restriction
        for (element in restriction.elements ?: emptySet()) {
            element.credHolderType?.unid?.let { credHolderTypeUnid ->
                try {
                    // A type that would exceed the group limit is logged and left without a group.
                    doorState.credHolderTypeGroupMap.assignNextGroup(credHolderTypeUnid)
                } catch (e: MaxCredHolderTypeGroupException) {
                    logger.warn(logPrefix + "buildMultiCardMappings: " + e.message)
                }
            }
        }

        val commandBuilder = CommandBuilder(doorState.commandId, logPrefix)
        // Every record here targets door 1 of the device.
        val doorId = 1

        // Delete existing multi-card records, then add this restriction
        commandBuilder.delete(MultiMCardDelete.ALL)

        try {
            // Index 0, since exactly one record is built per restriction. If conversion fails,
            // only the delete-all is sent.
            val record = domain2ZkOmni.toMultiMCard(restriction, doorId, 0, doorState.credHolderTypeGroupMap)
            commandBuilder.update(record)
            logger.info(logPrefix + "buildMultiCardMappings: Added MultiMCard for restriction unid=" +
                    restriction.unid)
        } catch (e: UnconvertableDomainObjectException) {
            logger.warn(logPrefix + "buildMultiCardMappings: Skipping restriction unid=" +
                    restriction.unid + ": " + e.message)
        }

        val commandsStr = commandBuilder.build()
        if (commandsStr.length > 0) {
            doorState.pendingMultiMCardCommands = commandsStr
            // The pre-built ids advance the door's counter here, so the sync batch cannot reuse
            // them.
            doorState.commandId = commandBuilder.commandId
            logger.info(logPrefix + "buildMultiCardMappings: Built " +
                    commandBuilder.commands.size + " multi-card commands")
        } else {
            doorState.pendingMultiMCardCommands = null
            logger.info(logPrefix + "buildMultiCardMappings: No multi-card commands to send")
        }
    }

    /**
     * Build first-card user records for a door.
     *
     * Only synced creds whose door access modifiers have firstCredUnlock=true are included.
     *
     * @param doorState door process state
     * @param door the domain Door
     * @param session Hibernate session
     * @param logPrefix log prefix string
     */
    private fun buildFirstCardRecords(
        doorState: DoorState,
        door: Door,
        session: Session,
        logPrefix: String
    ) {
        // Rebuilds the device's first-card list from scratch: a delete-all, then one record per
        // credential whose door access modifiers ask for first-credential unlock.
        val commandBuilder = CommandBuilder(doorState.commandId, logPrefix)
        val doorId = 1
        // Timezone 1 is also what domain2ApiUpdate gives a credential with no schedule.
        val timezoneId = 1

        // Delete existing first-card records, then re-add
        commandBuilder.delete(FirstCardDelete.ALL)

        var firstCardCount = 0
        // Only credentials with no pending change are read, so a credential still waiting to sync
        // is left out until a later options cycle.
        val syncedCreds = doorState.syncStateTracker.getSyncStateElements_NoChange(session, SyncObjType.CRED, 0)
        for (element in syncedCreds) {
            try {
                val cred = DbFacade.getNoCache(session, Cred::class.java, element.objUnid)
                if (cred == null) {
                    logger.debug(logPrefix + "buildFirstCardRecords: Cred not found for objUnid=" +
                            element.objUnid)
                    continue
                }
                val modifiers = AccessTransaction.getDoorAccessModifiers(cred)
                if (modifiers.firstCredUnlock == true) {
                    // In multi-card mode the pin is the holder's unid, so two first-card
                    // credentials of one holder yield two records with the same pin.
                    val pin = deviceSidePinForCred(cred) ?: continue
                    val firstCard = FirstCard(doorId, timezoneId, pin)
                    commandBuilder.update(firstCard)
                    firstCardCount++
                    logger.info(logPrefix + "buildFirstCardRecords: Added first-card record for cred unid=" +
                            cred.unid)
                }
            } catch (e: Exception) {
                // One failing credential is logged and skipped; the others still get records.
                logger.warn(logPrefix + "buildFirstCardRecords: Error processing cred objUnid=" +
                        element.objUnid + ": " + e.message)
            }
        }

        val commandsStr = commandBuilder.build()
        if (commandsStr.length > 0) {
            doorState.pendingFirstCardCommands = commandsStr
            doorState.commandId = commandBuilder.commandId
            logger.info(logPrefix + "buildFirstCardRecords: Built " +
                    commandBuilder.commands.size + " first-card commands (" +
                    firstCardCount + " first-card users)")
        } else {
            doorState.pendingFirstCardCommands = null
            logger.info(logPrefix + "buildFirstCardRecords: No first-card commands to send")
        }
    }

    /**
     * Build a remote tag for a multi-card cred entry.
     * Stored as "MCU:<credHolderUnid>:<hexCode>".
     */
    private fun buildMulCardCredRemoteTag(credHolderUnid: Int, cardNumHex: String): String {
        // For example, holder 1234 with card 1a2b gives MCU:1234:1a2b. parseMulCardCredRemoteTag
        // reads the same layout back.
        return "MCU:" + credHolderUnid + ":" + cardNumHex
    }

    /**
     * Parse a multi-card cred remote tag.
     * Expected format: "MCU:<credHolderUnid>:<hexCode>"
     *
     * @return Pair(credHolderUnid, hexCode) or null if tag format is invalid
     */
    private fun parseMulCardCredRemoteTag(remoteTag: String?): Pair<Int, String>? {
        // Example: MCU:1234:1a2b gives (1234, 1a2b), and MCU:x:1a, MCU:12 and MCU:12: give null.
        // Because of limit 2, MCU:12:ab:cd gives (12, ab:cd).
        if (remoteTag == null || !remoteTag.startsWith("MCU:")) return null
        val parts = remoteTag.removePrefix("MCU:").split(":", limit = 2)
        if (parts.size != 2) return null
        val credHolderUnid = parts[0].toIntOrNull() ?: return null
        val hexCode = parts[1]
        if (hexCode.isEmpty()) return null
        return Pair(credHolderUnid, hexCode)
    }

    /**
     * Convert stored sync state to an API delete spec.
     * The previously-synced value is recovered from the remoteTag,
     * removed from the local slot map, and the matching delete is set on the task element.
     * A warning is logged whenever no delete could be built.
     */
    private fun domain2ApiDelete(doorState: DoorState, taskElement: ApiSyncTaskElement, session: Session) {
        // Both the slot and the dates come from the remote tag stored when the object was pushed,
        // since the object itself may already be gone.
        val remoteTag = taskElement.syncStateElement.remoteTag
        taskElement.apiDelete = when (taskElement.syncObjType) {
            SyncObjType.SCHED -> {
                // Recover the board timezone slot from the stored remoteTag
                val slot = doorState.timezoneSlotMap.parseRemoteTag(remoteTag)
                if (slot != null) {
                    doorState.timezoneSlotMap.removeSchedule(taskElement.objUnid)
                    TimeZoneDelete(slot)
                } else {
                    logger.warn(doorState.logPrefix +
                            "domain2ApiDelete: SCHED has no valid remoteTag: " + remoteTag)
                    null
                }
            }
            SyncObjType.DATA_FORMAT -> {
                val slot = doorState.dataFormatSlotMap.parseRemoteTag(remoteTag)
                if (slot != null) {
                    doorState.dataFormatSlotMap.removeFormat(taskElement.objUnid)
                    WGFormatDelete(slot)
                } else {
                    logger.warn(doorState.logPrefix +
                            "domain2ApiDelete: DATA_FORMAT has no valid remoteTag: " + remoteTag)
                    null
                }
            }
            // A holiday type has no device record of its own, so only its slot is freed. The null
            // result makes the warning below fire for it.
            SyncObjType.HOL_TYPE -> {
                // HOL_TYPE delete: recover typeId (slot) from remoteTag, remove from slot map
                val typeId = doorState.holTypeSlotMap.parseRemoteTag(remoteTag)
                if (typeId != null) {
                    doorState.holTypeSlotMap.removeHolType(taskElement.objUnid)
                    logger.info(doorState.logPrefix +
                            "domain2ApiDelete: HOL_TYPE removed slot " + typeId +
                            " for unid=" + taskElement.objUnid)
                } else {
                    logger.debug(doorState.logPrefix +
                            "domain2ApiDelete: HOL_TYPE has no valid remoteTag: " + remoteTag)
                }
                null  // No delete command for HOL_TYPE
            }
            SyncObjType.HOL -> {
                // HOL delete: recover all dates from remoteTag
                if (remoteTag == null) {
                    logger.debug(doorState.logPrefix + "domain2ApiDelete: HOL has no remoteTag")
                    null
                } else {
                    // For example, remote tag 7:1,7:2,9:1 gives dates 7 and 9 and therefore two
                    // HolidayDelete records.
                    val parsed = parseHolidayRemoteTag(remoteTag)
                    if (parsed.isEmpty()) {
                        logger.warn(doorState.logPrefix +
                                "domain2ApiDelete: HOL has no valid dates in remoteTag: " + remoteTag)
                        null
                    } else {
                        // One HolidayDelete per distinct date
                        val uniqueDates = parsed.map { it.first }.distinct()
                        logger.info(doorState.logPrefix +
                                "domain2ApiDelete: HOL deleting " + uniqueDates.size +
                                " holiday dates for unid=" + taskElement.objUnid)
                        uniqueDates.map { HolidayDelete(it) }
                    }
                }
            }
            SyncObjType.BIO_SAMPLE_DATA -> {
                // Falls back to the remote extra when the remote tag is null; PinRevocation turns
                // the tag into the matching template, photo or biodata delete.
                val bioDelete = PinRevocation.bioDeleteForRemoteTag(bioRemoteTagOf(taskElement.syncStateElement))
                if (bioDelete == null) {
                    logger.warn(doorState.logPrefix +
                            "domain2ApiDelete: BIO_SAMPLE_DATA has no usable remoteTag: " + remoteTag)
                }
                bioDelete
            }
            else -> null
        }
        if (taskElement.apiDelete == null) {
            logger.warn(doorState.logPrefix +
                    "domain2ApiDelete: TODO: " + taskElement.syncObjType +
                    " for remoteTag=" + remoteTag)
        }
    }

    /**
     * Apply a PRIV change to the sync tracker.
     *
     * If the priv is gone or no longer passes the tracker's filters, it is recorded as deleted.
     * Otherwise every Cred bound to the priv, directly, through its CredHolder, or through a
     * Role that includes the priv, has its primary sync_state rewound (objVersion=-1) so it is
     * pushed again, and the priv itself is recorded as updated.
     */
    private fun applyPrivChange(doorState: DoorState, session: Session, syncStateElement: SyncStateElement, privObj: Any?) {
        // A transaction is opened up front, since both branches write through the session.
        DbFacade.beginTransactionIfNotActive(session)
        if (privObj == null || !doorState.syncStateTracker.passesFilters(privObj)) {
            doorState.syncStateTracker.execute(session,
                    SyncUpdateSpec.buildDelete(Priv::class.java, (syncStateElement.objUnid)))
            return
        }
        val priv = privObj as Priv

        // Collect the unids of every Cred bound to the priv.
        val restrictedCreds = HashSet<Int>()
        // Roles that include the priv grant it too, so their bound creds are collected as well.
        @Suppress("UNCHECKED_CAST")
        val roles = (session.createCriteria(RolePrivBinding::class.java)
            .add(Restrictions.eq("priv", priv)).list() as List<RolePrivBinding>).mapNotNull { it.role }
        for (holder in listOf<Priv>(priv) + roles) {
            holder.credPrivBindings.forEach { binding -> binding.cred?.let { restrictedCreds.add(it.unid) } }
            holder.credHolderPrivBindings.forEach { binding -> binding.credHolder?.creds?.mapTo(restrictedCreds) { it.unid } }
        }
        var rewound = 0
        for (credUnid in restrictedCreds) {
            // A credential with no primary sync record for this door is skipped; it is not on the
            // device.
            val credSync = doorState.syncStateTracker.getPrimarySyncStateElement(session, SyncObjType.CRED, credUnid) ?: continue
            // Already rewound
            if (credSync.objVersion == -1) continue
            credSync.objVersion = -1
            session.update(credSync)
            rewound++
        }
        if (rewound > 0) logger.info(doorState.logPrefix + "applyPrivChange: " + PrivRef(priv) + " changed; re-pushing the " + rewound + " credential(s) bound to it")

        // Record the Priv itself as updated
        doorState.syncStateTracker.execute(session,
                SyncUpdateSpec.buildUpdate(priv, null, null))
    }

    /**
     * Decides what revoking a credential means on the device. An element with no stored record
     * does nothing. A credential already recorded as revoked, or one whose device user cannot be
     * told, has its spec applied at once without device commands, and so does a whole-user delete
     * of a pin already deleted in this batch. Otherwise a task element carrying the revocation is
     * queued. For example, when two credentials of holder 77 lose access in one poll, the first
     * queues the deletion of user 77 and the second settles at once.
     */
    private fun addCredRevocation(
        doorState: DoorState,
        session: Session,
        element: SyncStateElement,
        pojoClass: Class<Any>,
        cred: Cred?,
        spec: SyncUpdateSpec,
        revokedPinsThisBatch: MutableSet<Int>,
        taskElements: MutableList<ApiSyncTaskElement>
    ) {
        if (element.unid == null) return
        // The revoked tag is stored only after an earlier revocation was accepted, so the device
        // already lacks this credential.
        val unsynced = element.remoteTag == REVOKED_REMOTE_TAG
        val revocation = if (unsynced) null else buildCredRevocation(doorState, session, element, cred)
        if (revocation == null ||
            (!revocation.perCardOnly && !revokedPinsThisBatch.add(revocation.pin))
        ) {
            if (revocation == null && !unsynced) {
                logger.warn("${doorState.logPrefix}addCredRevocation: cannot tell which device user credential ${element.objUnid} was pushed as (remoteTag=${element.remoteTag}); a door resync reconciles the device user table")
            }
            DbFacade.beginTransactionIfNotActive(session)
            doorState.syncStateTracker.execute(session, spec)
            return
        }

        if (revocation.cardStillCarriedBy != null) {
            // Another valid credential of the same credential holder carries the same
            // card number and still opens this door, so the card stays on the device.
            logger.info("${doorState.logPrefix}addCredRevocation: credential ${element.objUnid} no longer opens this door, but card ${revocation.cardNoHex} of device user ${revocation.pin} is also carried by credential ${revocation.cardStillCarriedBy}, which does; leaving the card as it is")
            DbFacade.beginTransactionIfNotActive(session)
            doorState.syncStateTracker.execute(session, spec)
            return
        }

        if (revocation.perCardOnly)
            logger.info("${doorState.logPrefix}addCredRevocation: credential ${element.objUnid} no longer opens this door; marking card ${revocation.cardNoHex} of device user ${revocation.pin} lost")
        else
            logger.info("${doorState.logPrefix}addCredRevocation: credential ${element.objUnid} no longer opens this door; deleting device user ${revocation.pin} and ${revocation.bioElements.size} biometric(s)")
        val taskElement = ApiSyncTaskElement(element, SyncObjType.CRED, pojoClass, element.objUnid, cred, spec)
        taskElement.apiDelete = revocation
        taskElements.add(taskElement)
    }

    /** Works out what revoking [element] entails: which device user to delete, together
     * with which device biometrics, or -- when another credential of the same credential
     * holder still opens the door -- which card of the device user to mark lost.
     * @return null, when that cannot be told; such an element is consumed without a
     * device action. */
    private fun buildCredRevocation(
        doorState: DoorState,
        session: Session,
        element: SyncStateElement,
        cred: Cred?
    ): CredRevocation? {
        // In single-credential mode the pin is the credential's own unid, and the whole user and
        // its biometrics go.
        if (!MULTI_CARD_USER_MODE_ENABLED) {
            val pin = element.objUnid!!
            return CredRevocation(
                pin, cardNoHex = null, perCardOnly = false,
                bioElements = bioElementsForPin(doorState, session, pin)
            )
        }

        val tagged = parseMulCardCredRemoteTag(element.remoteTag)
        // The holder comes from the stored tag first, so revocation still works after the
        // credential was deleted. The credential's holder is used only when there is no tag.
        val holderUnid = tagged?.first ?: cred?.credHolder?.unid ?: return null
        // Without a tag, the card number is rendered in hex. For example, credNum 4660 gives 1234.
        val cardNoHex = tagged?.second ?: cred?.cardPin?.credNum?.toString(16)
        val credHolder = session.get(CredHolder::class.java, holderUnid)
        val holderKeepsAccess = credHolder != null && credHolder.creds.any {
            it.unid != element.objUnid && credOpensDoor(doorState, it)
        }
        // When no other credential of the holder opens the door, the whole device user goes, with
        // its biometrics.
        if (!holderKeepsAccess)
            return CredRevocation(
                holderUnid, cardNoHex = null, perCardOnly = false,
                bioElements = bioElementsForPin(doorState, session, holderUnid)
            )

        // Only the card needs revoking, and without its number there is nothing to mark lost.
        cardNoHex ?: return null
        // .. but another credential of the holder still opens the door; if it carries
        // the same number, the same card keeps getting in -- revoking the number is
        // wrong
        val otherCredWithSameCard = credHolder!!.creds.firstOrNull {
            it.unid != element.objUnid
                    && it.cardPin?.credNum?.toString(16).equals(cardNoHex, ignoreCase = true)
                    && doorState.domain2ZkOmni.getCredValidity(it)
                    && credOpensDoor(doorState, it)
        }
        return CredRevocation(holderUnid, cardNoHex, perCardOnly = true, bioElements = emptyList(),
            cardStillCarriedBy = otherCredWithSameCard?.unid)
    }

    /** Turns a [CredRevocation] into device commands and records their
     * [SyncUpdateSpec]s by command id in [DoorState.syncUpdateSpecsByCommandId].  */
    private fun addCredRevocationCommands(
        doorState: DoorState,
        commandBuilder: CommandBuilder,
        revocation: CredRevocation,
        credSpec: SyncUpdateSpec
    ) {
        // A LinkedHashMap keeps the commands' order, and the map is merged into the door's map in
        // one synchronized step.
        val commandIdsToSpecs = LinkedHashMap<Int, SyncUpdateSpec>()
        if (revocation.perCardOnly) {
            // A per-card revocation is a MulCardUser update with the lost flag; the user record
            // stays.
            val cmd = commandBuilder.update(
                MulCardUser(revocation.pin, revocation.cardNoHex!!, MulCardUser.LOSS_CARD_FLAG_LOST, MulCardUser.CARD_TYPE_SUB, null, null, null)
            )
            commandIdsToSpecs[cmd.commandId] = credSpec
        } else {
            val bioDeletes = revocation.bioElements.mapNotNull { elem ->
                PinRevocation.bioDeleteForRemoteTag(bioRemoteTagOf(elem))
                    ?.let { elem to it }
            }
            val cmds = PinRevocation.deleteUser(
                commandBuilder, revocation.pin, MULTI_CARD_USER_MODE_ENABLED,
                bioDeletes.map { it.second }
            )
            // the command at index i + 1 is taken as the one of biometric i; the others carry the credential's spec
            cmds.forEachIndexed { index, cmd ->
                val bioIndex = index - 1
                // Example: with two biometric deletes, index 0 (the user delete) carries the
                // credential's spec, indexes 1 and 2 carry the two biometric delete specs, and any
                // later command carries the credential's spec again.
                commandIdsToSpecs[cmd.commandId] =
                    if (bioIndex in bioDeletes.indices)
                        SyncUpdateSpec.buildDelete(BioSampleData::class.java, bioDeletes[bioIndex].first.objUnid)
                    else credSpec
            }
        }
        synchronized(doorState.syncUpdateSpecsByCommandId) {
            doorState.syncUpdateSpecsByCommandId.putAll(commandIdsToSpecs)
        }
    }

    /** @return true when [cred] passes the door's filters, its card number (if any) fits
     * in 64 bits, and it grants access to the door.  */
    private fun credOpensDoor(ds: DoorState, cred: Cred): Boolean {
        // Checked in order: sync filters, door filter, card width, then door access. A card number
        // with bitLength 65, such as 2^64, fails.
        if (!ds.syncStateTracker.passesFilters(cred) || skipDueToFilter(ds, cred)) return false
        if ((cred.cardPin?.credNum?.bitLength() ?: 0) > MAX_MUL_CARD_USER_CARD_BITS) return false // card numbers wider than 64 bits never open the door
        return ds.domain2ZkOmni.grantsDoorAccess(cred)
    }

    /** Without multi-card user mode, the device user is the credential; with it, it is the
     * credential holder, which opens the door when at least one of its credentials does.  */
    private fun deviceUserOpensDoor(doorState: DoorState, cred: Cred): Boolean {
        // In multi-card mode one credential of the holder that opens the door keeps the whole
        // device user.
        if (!MULTI_CARD_USER_MODE_ENABLED) return credOpensDoor(doorState, cred)
        val credHolder = cred.credHolder ?: return false
        return credHolder.creds.any { credOpensDoor(doorState, it) }
    }

    /**
     * Used by the user-table reconcile: the device pin is resolved to a holder or a credential,
     * following the companion flag, and checked like credOpensDoor. A pin with no such object is
     * unauthorized.
     */
    private fun deviceUserAuthorized(doorState: DoorState, session: Session, pin: Int): Boolean {
        return if (MULTI_CARD_USER_MODE_ENABLED) {
            val credHolder = session.get(CredHolder::class.java, pin) ?: return false
            credHolder.creds.any { credOpensDoor(doorState, it) }
        } else {
            val cred = session.get(Cred::class.java, pin) ?: return false
            credOpensDoor(doorState, cred)
        }
    }

    /** Device biometric sync state elements whose remote tag names [pin] as their device user.  */
    private fun bioElementsForPin(
        doorState: DoorState,
        session: Session,
        pin: Int
    ): List<SyncStateElement> =
        doorState.syncStateTracker.getSyncStateElements_AllForType(session, SyncObjType.BIO_SAMPLE_DATA).filter {
            // Scans every biometric sync record of the door on each call.
            PinRevocation.pinOfBioRemoteTag(bioRemoteTagOf(it)) == pin
        }

    /** the remote tag of a biometric sync state element, falling back to its remote extra  */
    private fun bioRemoteTagOf(element: SyncStateElement): String? =
        element.remoteTag ?: element.remoteExtra

    /** Opens [DoorState.pushedPinsTracker] on first use.  */
    private fun pushedPinsTracker(doorState: DoorState, session: Session): SyncStateTracker =
        doorState.pushedPinsTracker ?: run {
            // A separate tracker, identified by the door's external id. The per-door tracker built
            // in doorResync_singleDev_correctThread uses the door unid instead.
            val tracker = SyncStateTracker(SyncDestinationType.DEV, "serialNumber:" + doorState.doorRef.externalId, doorState.accountUnid, syncStateTrackerDevPlatform, doorState.logPrefix)
            tracker.open(session)
            doorState.pushedPinsTracker = tracker
            tracker
        }

    /** sync state element type of the device user PIN being tracked: [SyncObjType.CRED_HOLDER]
     * in multi-card user mode, otherwise [SyncObjType.CRED]  */
    private fun devicePinObjType() =
        if (MULTI_CARD_USER_MODE_ENABLED) SyncObjType.CRED_HOLDER else SyncObjType.CRED

    /** Records that [pin] was pushed to the device of [doorState], unless recorded earlier.  */
    private fun recordPushedPin(doorState: DoorState, session: Session, pin: Int) {
        // Each pin is recorded once, with version 0. The reconcile reads these records to decide
        // whether this driver pushed a pin.
        val tracker = pushedPinsTracker(doorState, session)
        if (tracker.getPrimarySyncStateElement(session, devicePinObjType(), pin) != null) return
        DbFacade.beginTransactionIfNotActive(session)
        tracker.execute(session, SyncUpdateSpec.buildUpdate(devicePinObjType(), pin, null, 0, null, null))
    }


    /** @return true, logging why, when the biometric's credential is disabled or expired,
     * or its device user has no access to the door  */
    private fun skipBioWithoutDeviceAccess(doorState: DoorState, pojo: Any?): Boolean {
        // Objects other than BioSampleData, and samples without a credential, are not skipped
        // here.
        if (pojo !is BioSampleData) return false
        val cred = pojo.sample?.cred ?: return false
        if (doorState.domain2ZkOmni.getCredValidity(cred) && deviceUserOpensDoor(doorState, cred)) return false
        if (logger.isDebugEnabled) logger.debug("${doorState.logPrefix}skipBioWithoutDeviceAccess: BioSampleData ${pojo.unid}: its credential is disabled or expired, or its device user has no access to this door")
        return true
    }

    /**
     * Queues device deletes for the biometrics of a disabled or expired credential. A valid
     * credential adds nothing. Biometrics with no sync record were never pushed and are ignored. A
     * device row still used by another live sample is settled instead of deleted.
     */
    private fun addBioDeletesForInvalidCred(
        doorState: DoorState,
        session: Session,
        cred: Cred,
        taskElements: MutableList<ApiSyncTaskElement>
    ) {
        if (doorState.domain2ZkOmni.getCredValidity(cred)) return

        for (bioSampleData in cred.bioSamples.mapNotNull { it.data }) {
            val syncStateElement = doorState.syncStateTracker.getPrimarySyncStateElement(
                session,
                SyncObjType.BIO_SAMPLE_DATA,
                bioSampleData.unid
            ) ?: continue

            // If another live BioSampleData still maps to this device row, the row stays and no delete is queued.
            if (settleBioDeleteSharingDeviceRow(doorState, session, syncStateElement)) {
                continue
            }

            val apiSyncTaskElement = ApiSyncTaskElement(
                syncStateElement = syncStateElement,
                syncObjType = SyncObjType.BIO_SAMPLE_DATA,
                objClass = BioSampleData::class.java,
                objUnid = syncStateElement.objUnid,
                obj = null,
                syncUpdateSpec = SyncUpdateSpec.buildDelete(BioSampleData::class.java, syncStateElement.objUnid)
            )
            domain2ApiDelete(doorState, apiSyncTaskElement, session)
            // Only elements for which a delete could be built are queued.
            if (apiSyncTaskElement.apiDelete != null) {
                logger.info(doorState.logPrefix + "addBioDeletesForInvalidCred: credential ${cred.unid} is disabled or expired; deleting biometric ${bioRemoteTagOf(syncStateElement)} from the device")
                taskElements.add(apiSyncTaskElement)
            }
        }
    }

    /**
     * Another live [BioSampleData] of the same PIN that passes this door's filters and maps to [element]'s
     * device row, or null if there is none.
     */
    private fun liveBioSharingDeviceRow(
        doorState: DoorState,
        session: Session,
        element: SyncStateElement
    ): BioSampleData? {
        // For example, two face templates of holder 77 both map to BIODATA:77:9. While one is
        // live, deleting the other must not remove the row.
        val remoteTag = bioRemoteTagOf(element) ?: return null
        // The device row's PIN identifies the credential (or, in multi-card mode, the holder) it belongs to.
        val pin = PinRevocation.pinOfBioRemoteTag(remoteTag) ?: return null
        val holderCreds = if (MULTI_CARD_USER_MODE_ENABLED) {
            session.get(CredHolder::class.java, pin)?.creds ?: emptySet()
        } else {
            listOfNotNull(session.get(Cred::class.java, pin))
        }
        return holderCreds
            .asSequence()
            .flatMap { it.bioSamples.asSequence() }
            .mapNotNull { it.data }
            .firstOrNull { bioSampleData ->
                bioSampleData.unid != element.objUnid &&
                        doorState.syncStateTracker.passesFilters(bioSampleData) &&
                        !skipDueToFilter(doorState, bioSampleData) &&
                        !skipBioWithoutDeviceAccess(doorState, bioSampleData) &&
                        buildBioSampleDataRemoteTag(bioSampleData) == remoteTag
            }
    }

    /**
     * When another live [BioSampleData] still maps to [element]'s device row, drops the tracking record of
     * [element] without deleting the row from the device.
     *
     * @return true when the queued delete must not proceed.
     */
    private fun settleBioDeleteSharingDeviceRow(
        doorState: DoorState,
        session: Session,
        element: SyncStateElement
    ): Boolean {
        // An element with no stored record has nothing to settle.
        element.unid ?: return false
        val live = liveBioSharingDeviceRow(doorState, session, element) ?: return false

        logger.info(
            doorState.logPrefix + "settleBioDeleteSharingDeviceRow: BioSampleData ${element.objUnid} is coming" +
                    " off this door, but its device row ${bioRemoteTagOf(element)} holds BioSampleData ${live.unid}, which stays;" +
                    " leaving the row on the device"
        )
        // Only the tracking record goes; the device row is left in place.
        DbFacade.beginTransactionIfNotActive(session)
        doorState.syncStateTracker.execute(
            session,
            SyncUpdateSpec.buildDelete(BioSampleData::class.java, element.objUnid)
        )
        return true
    }

    /**
     * Handles a device's reply to a table-data query. Only the 'user' table is processed: PINs this driver
     * pushed that the door no longer authorizes are queued for deletion from the device.
     */
    private fun doHandlePostQueryData_TableData(
        ctx: Context,
        session: Session,
        doorState: DoorState,
        logPrefix: String,
        tableName: String?
    ) {
        // Only the user table is reconciled. A device user is removed only when this driver
        // recorded pushing its pin and the door no longer authorizes it, so users added by other
        // means stay. Each package of a multi-package reply is handled on its own, and its deletes
        // are appended to pendingReconcileCommands.
        val body = ctx.body()
        if (tableName != "user") {
            logger.warn(logPrefix + "doHandlePostQueryData_TableData: table $tableName was not queried by this driver; ignoring ${body.length} bytes")
            ctx.status(200).result("OK")
            return
        }

        val deviceRows = PinRevocation.parseDeviceUserRows(body)
        val pushedPins = pushedPinsTracker(doorState, session)
        val pinsToRemove = PinRevocation.pinsToRemove(
            rows = deviceRows,
            isPushed = { pushedPins.getSyncStateElement_MatchingDeviceIdentity(session, it) != null },
            isAuthorized = { deviceUserAuthorized(doorState, session, it) }
        )
        logger.info("${logPrefix}doHandlePostQueryData_TableData: package ${ctx.queryParam("packidx")}/${ctx.queryParam("packcnt")} holds ${deviceRows.size} device user(s); removing the ${pinsToRemove.size} this driver pushed that the door no longer authorizes: $pinsToRemove")

        if (pinsToRemove.isNotEmpty()) {
            val commandBuilder = CommandBuilder(doorState.commandId, logPrefix)
            for (pin in pinsToRemove) {
                PinRevocation.deleteUser(
                    commandBuilder,
                    pin,
                    MULTI_CARD_USER_MODE_ENABLED,
                    PinRevocation.untrackedBioDeletes(pin)
                )
            }
            // The delete ids are marked untracked, since they carry no sync spec; their results
            // are then accepted quietly.
            for (command in commandBuilder.commands) {
                doorState.untrackedCommandIds().add(command.commandId)
            }

            // Appended to the delete commands already waiting for reconciliation.
            doorState.pendingReconcileCommands = (doorState.pendingReconcileCommands ?: "") + commandBuilder.build()
            // The batch takes ids from the door's counter, so the counter is advanced past them.
            doorState.commandId = commandBuilder.commandId
        }

        // Answers with the number of rows read from this package, not the number removed.
        ctx.status(200).result("user=${deviceRows.size}")
    }

    /**
     * Last `DeviceType` reported per serial number, so a door repeatedly asking for the same unsupported mode
     * is reported only once.
     */
    @GuardedBy("unsupportedModeReported")
    private val unsupportedModeReported: MutableMap<String, String> = mutableMapOf()

    /**
     * `DeviceType` of the access-control push protocol, the only mode this driver implements.
     */
    private val DEVICE_TYPE_ACC = "acc"

    /**
     * Reported only when the mode differs from the last one recorded for the serial number. att
     * twice gives one report, and att then xyz gives two. An event is raised only for a known
     * door. A failed save is logged and never breaks the request.
     */
    private fun reportUnsupportedProtocolMode(
        session: Session,
        door: Door?,
        logPrefix: String,
        serialNumber: String,
        deviceType: String,
        pushVer: String?,
        context: String
    ) {
        synchronized(unsupportedModeReported) {
            if (unsupportedModeReported[serialNumber] == deviceType) return

            unsupportedModeReported[serialNumber] = deviceType
        }
        logger.warn("$logPrefix$context: SN=$serialNumber asked for DeviceType=$deviceType pushver=$pushVer, but this driver only implements the access-control push protocol (DeviceType=$DEVICE_TYPE_ACC); refusing the session")

        if (door == null) return

        try {
            dbFacade.saveEvt(
                logPrefix, session, EvtBuilder(EvtCode.EXTERNAL).evtDevRef(EvtDevRef(door))
                    .data("Omni device requested unsupported protocol mode DeviceType=$deviceType${if (pushVer == null) "" else " pushver=$pushVer"}; this driver requires DeviceType=$DEVICE_TYPE_ACC. The device will not sync until it completes the access-control handshake.")
            )
        } catch (e: Exception) {
            logger.warn(logPrefix + "reportUnsupportedProtocolMode: could not save the Evt: $e", e)
        }
    }

    /**
     * Consecutive rejections of the same object before it is parked.
     */
    private val MAX_REJECTED_ATTEMPTS = 2

    /**
     * Only three codes get a meaning; any other prints plainly, so 5 gives return=5.
     */
    private fun zkOmniReturnCodeText(returnValue: Int): String = when (returnValue) {
        -30 -> "return=$returnValue (biometric data rejected)"
        -1004 -> "return=$returnValue (record rejected: malformed, or references a row the device does not have)"
        -629 -> "return=$returnValue (incorrect table name)"
        else -> "return=$returnValue"
    }

    /**
     * Raises an EXTERNAL Evt for an object the device kept rejecting and that will not be re-sent.
     *
     * Best effort: a failure is logged and never propagates.
     */
    private fun raiseRejectionParkedEvt(
        session: Session,
        door: Door,
        doorState: DoorState,
        logPrefix: String,
        spec: SyncUpdateSpec,
        returnValue: Int
    ) {
        // Saved in the devicecmd request's session and committed with it.
        try {
            dbFacade.saveEvt(
                logPrefix, session, EvtBuilder(EvtCode.EXTERNAL).evtDevRef(EvtDevRef(door))
                    .data(
                        "Omni device rejected ${spec.objType} ${spec.objUnid} with ${zkOmniReturnCodeText(returnValue)} " +
                                "after $MAX_REJECTED_ATTEMPTS attempts; it will not be re-sent until it changes or the door is resynced"
                    )
            )
        } catch (e: Exception) {
            logger.warn(logPrefix + "raiseRejectionParkedEvt: could not save the Evt: $e", e)
        }
    }

    /**
     * Returns the device timezone slot for a [sched] that has not been pushed yet: the slot already recorded
     * in its sync state, or else the next free slot, which is recorded with a placeholder version.
     * Throws [SkipDomainObjectException] when no slot is left.
     */
    private fun resolveSlotForUnpushedSched(doorState: DoorState, sched: Sched, session: Session): Int {
        // Reuses a slot already recorded for the schedule, so repeated credential pushes before
        // the schedule syncs keep the same slot. When the slots run out, the credential is skipped
        // instead.
        val map = doorState.timezoneSlotMap

        // Reuse a slot already recorded for this sched.
        val existing = map.parseRemoteTag(
            doorState.syncStateTracker
                .getSyncStateElement_MatchingObjUnid(session, SyncObjType.SCHED, sched.unid)
                ?.remoteTag
        )
        if (existing != null) {
            map.assignSlot(existing, sched.unid)
            return existing
        }

        val slot = try {
            map.assignNextSlot(sched.unid)
        } catch (e: MaxTimezoneSlotException) {
            logger.warn(doorState.logPrefix + "resolveSlotForUnpushedSched: ${e.message}")
            throw SkipDomainObjectException(e.message ?: "Max timezone slots exceeded")
        }

        logger.info(doorState.logPrefix + "resolveSlotForUnpushedSched: sched ${sched.unid}" +
                " has no device timezone record yet; claiming slot $slot for it so the" +
                " credential is denied rather than granted 24/7, and is corrected in place" +
                " once the schedule syncs")

        // The recorded remote tag is what the SCHED pass reads at its next run, so the schedule is
        // then written into this same slot.
        doorState.syncStateTracker.execute(
            session, SyncUpdateSpec.buildUpdate<Sched>(
                SyncObjType.SCHED,
                sched.unid,
                null,
                SCHED_PLACEHOLDER_OBJ_VERSION,
                doorState.timezoneSlotMap.createRemoteTag(slot),
                null
            )
        )
        return slot
    }

	/**
	 * Delivers a batch of database changes to onDbChanges_CorrectThread on an executor thread. Any
	 * Exception is logged and not rethrown.
	 */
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

	/**
	 * Builds the device record for one object and stores it in taskElement.apiUpdate. A null
	 * result sends nothing. Where a slot or holiday list is assigned, the remote tag is set on the
	 * spec, so the sync record keeps it once the device accepts.
	 */
	private fun domain2ApiUpdate(doorState: DoorState, taskElement: ApiSyncTaskElement, session: Session, seenMulCardCredHolderUnids: MutableSet<Int>) {
		val domain2ZkOmni = doorState.domain2ZkOmni!!

		taskElement.apiUpdate = when (taskElement.syncObjType) {
			SyncObjType.HOL_TYPE -> {
				val holType = taskElement.obj as HolType

				// A holiday type produces no device record; it only holds a slot in
				// holTypeSlotMap, which toHolidays and toTimeZone read.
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
					// A holiday can expand to several records; their date:type pairs become the
					// remote tag that domain2ApiDelete later parses.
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

				// A slot already in the remote tag is kept, so a changed schedule is rewritten in
				// place.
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
				// Timezone 1 is used when the credential has no schedule.
				var timezoneId = 1
				if (sched != null) {
					// A schedule not yet pushed to the device still needs a slot here
					timezoneId = doorState.timezoneSlotMap.getSlot(sched.unid)
							?: resolveSlotForUnpushedSched(doorState, sched, session)
				}

				val credHolder = cred.getCredHolder()

				// In multi-card mode the device user is the holder. A credential without a holder,
				// or without a card number, is skipped. In doHandleGetRequest that skip becomes a
				// revocation or a biometric cleanup.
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

						val mulCardCredApiUpdate = domain2ZkOmni.toMulCardCredApiUpdate(
								cred, credHolder, isFirstForHolder, timezoneId, DATE_FORMAT_OPTION,
								doorState.credHolderTypeGroupMap)
						recordPushedPin(doorState, session, credHolder.unid)
						mulCardCredApiUpdate
					} else {
						throw SkipDomainObjectException(
								"multi-card-user mode does not push bio-only creds via CRED sync (no credNum); " +
								"bio data syncs via BIO_SAMPLE_DATA")
					}
				} else {
					val userTuple = domain2ZkOmni.toUserTuple(cred, timezoneId, DATE_FORMAT_OPTION,
							doorState.credHolderTypeGroupMap)
					recordPushedPin(doorState, session, cred.unid)
					userTuple
				}
			}
			SyncObjType.BIO_SAMPLE_DATA -> {
				val bioSampleData = taskElement.obj as BioSampleData
				val sample = bioSampleData.sample
				val format = sample?.format

				// The format picks the record type: ZK face or palm templates become biodata, ZK
				// fingerprints become templatev10, and anything else becomes a biophoto.
				when (format) {
					BioFormat.FACE_ZK_ACCESS, BioFormat.PALM_ZK_ACCESS -> domain2ZkOmni.toBioData(bioSampleData)
					BioFormat.FINGERPRINT_ZK_ACCESS -> domain2ZkOmni.toTemplateV10(bioSampleData)
					else -> {
						domain2ZkOmni.toBioPhoto(bioSampleData)
					}
				}
			}
			SyncObjType.DATA_FORMAT -> {
				// Only binary data formats are sent; others produce no record.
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

	/**
	 * Sent to devices in the initialize and push replies. It falls back to the product name when
	 * the node has no name.
	 */
	private val serverName: String
		get() = daemonGlobals.evtNodeRef?.name ?: SoftwareVersion.PRODUCT

	/**
	 * For example, an externalId whose hashCode is 255 gives ff, and one whose hashCode is -255
	 * gives -ff, since Int.toString(16) keeps the sign. A door without an externalId throws.
	 */
	private fun generateRegistryCode(door: Door): String {
		val externalId = requireNotNull(door.externalId) { "Door externalId is null" }
		return externalId.hashCode().toString(16)
	}

	/**
	 * The session id is the serial number reversed. ABC123 gives 321CBA, so it is fixed per
	 * device.
	 */
	private fun generateSessionId(doorState: DoorState): String {
		return doorState.doorRef.externalId.reversed()
	}

	/**
	 * Moves the batch onto an executor thread. Before start(), the executor is null and the batch
	 * is dropped.
	 */
	override fun onDbChanges(changes: List<DbChange>) {
		executor?.submit(null, DbChangesRunnable(changes))
	}

  /**
   * A newly inserted controller that this driver services is marked online and encrypted, with the
   * current version. Each door change is sorted: a deleted or disabled door goes to toStop; a new
   * enabled serviced door goes to toStart; an externalId change goes to both, which reconnects the
   * door. Stopped doors lose their DoorState and have their comm states cleared. The starts run
   * after the session is closed, through addDoorStates.
   */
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

          // The door may be null here, which marks a deletion.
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
              // The stale state is removed below and addDoorStates rebuilds it with the new serial
              // number.
              logger.info("${doorState.logPrefix}onDbChanges_CorrectThread: disconnecting/reconnecting door updated (externalId changed): $change")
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
        // Removing the DoorState makes later requests from the door answer 503 until it is enabled
        // again.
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

      // The comm state changes are committed before addDoorStates opens its own session.
      DbFacade.flushAndCommitIfTransactionActive(session)
    } finally {
      dbFacade.closeSession(session)
    }

    if(logger.isDebugEnabled) logger.debug("startDoors: ${toStart.size}")
    // addDoorStates reloads every enabled door, not only those in toStart, and skips those already
    // present.
    if(toStart.isNotEmpty()) addDoorStates()
  } //onDbChanges_CorrectThread

  /**
   * Stamps lastPing with the current time, then writes the derived state, which is therefore
   * ONLINE.
   */
  private fun reportOnline(doorState: DoorState, session: Session) {
    doorState.lastPing = System.currentTimeMillis()
    updateDoorDevState(doorState, session)
  }

  /**
   * Derives the comm state from lastPing and writes serial number, comm state (with its event),
   * offline reason, encryption state and LAST_COMM in one call. For example, a ping 5 minutes old
   * gives ONLINE, ENCRYPTED unless encryption is disabled for the door, and LAST_COMM set to that
   * ping time. A null lastPing gives OFFLINE with a null LAST_COMM.
   */
  fun updateDoorDevState(doorState: DoorState, session: Session) {
    var commState: CommState? = null
    var commOfflineReason: CommOfflineReason? = null
    var lastComm: String? = null
    var commEncryptionState: CommEncryptionState? = null

    //connected recently (within 15 minutes)
    val lastResponseTime = doorState.lastPing
    val connected = lastResponseTime != null &&
        System.currentTimeMillis() - lastResponseTime < REPORT_LOCK_ONLINE_IF_SEEN_RECENTLY_MS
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


  /**
   * Returns true when the object belongs to another account or partition than the door, or is a
   * device outside the door. A device passes only when it is the door or one of its physical
   * descendants, or when it is a controlled area. For example, a reader whose physicalParent is
   * the door passes, while a reader under another door is skipped.
   */
  private fun skipDueToFilter(doorState: DoorState, o: Any?): Boolean {
    if(doorState.accountRef?.unid != null && o is AccountLinked) {
      val account = o.account
      // An object with no account passes only when nullAccountMeansAllAccounts allows it.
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
        // Walks up the physicalParent chain until it meets the door or runs out of parents.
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

  /**
   * The spec records the object's current version. For biometrics it also records the device row
   * tag, and for credentials with a holder it adds the holder as a child, so the holder's linked
   * change is settled together with the credential.
   */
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

  /**
   * Names the device row a biometric maps to, from the credential's device pin. For pin 77: a ZK
   * face template gives BIODATA:77:9, a face photo gives BIO:77:9, and a fingerprint gives
   * FP:77:<fingerId>. The type numbers match the inbound biophoto mapping. A sample with no
   * credential, no pin, an unmappable finger or another technology gives null and cannot be
   * tracked.
   */
  private fun buildBioSampleDataRemoteTag(bioSampleData: BioSampleData): String? {
    val bioSample = bioSampleData.sample ?: return null
    val cred = bioSample.cred ?: return null
    val pin = deviceSidePinForCred(cred) ?: return null

    val remoteTag = when (bioSample.format) {
      BioFormat.FACE_ZK_ACCESS -> "BIODATA:$pin:9"
      BioFormat.PALM_ZK_ACCESS -> "BIODATA:$pin:10"
      else -> when (bioSample.technology) {
        BioTechnology.FACE -> "BIO:$pin:9"
        BioTechnology.PALM -> "BIO:$pin:10"
        BioTechnology.FINGERPRINT -> {
          val aspect = bioSample.aspect ?: return null
          val fingerId = BioAspectMapping.aspectToFingerId(aspect,
            bioSample.duress ?: false) ?: return null
          "FP:$pin:$fingerId"
        }
        BioTechnology.FACE_NEAR_INFRARED -> "BIO:$pin:2"
        BioTechnology.VOICE -> "BIO:$pin:3"
        BioTechnology.IRIS -> "BIO:$pin:4"
        BioTechnology.RETINA -> "BIO:$pin:5"
        BioTechnology.FINGER_VEIN -> "BIO:$pin:7"
        BioTechnology.PALM_PRINT -> "BIO:$pin:6"
        BioTechnology.PALM_VEIN -> "BIO:$pin:8"
        else -> null
      }
    }

    return remoteTag
  }

  /**
   * Entries are holiday:type, joined by commas; parseHolidayRemoteTag reads them back.
   */
  private fun createHolidayRemoteTag(holidays: List<Holiday>): String {
    return holidays.joinToString(",") { createHolidayRemoteTagEntry(it) }
  }

    /**
     * Runs a controller resync on an executor thread. It returns without work once stop() has
     * begun.
     */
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
        // For example, 7:1,x:2,9 gives only (7, 1): the other two entries are malformed and
        // dropped.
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

    /**
     * Only CRED has a linked type, CRED_HOLDER, so a holder change reaches the device through its
     * credentials.
     */
    private fun buildLinkedSyncObjSubTypes(syncObjType: SyncObjType): Set<SyncObjType> {
        val linkedSyncObjTypes = HashSet<SyncObjType>()
        if (syncObjType == SyncObjType.CRED) {
            linkedSyncObjTypes.add(SyncObjType.CRED_HOLDER)
        }
        return linkedSyncObjTypes
    }

    /**
     * Collects the polled types together with their linked types.
     */
    private fun buildSyncObjTypesWithLinked(syncObjTypes: Array<SyncObjType>): Set<SyncObjType> {
        val syncObjTypesWithLinked = HashSet<SyncObjType>()
        for (syncObjType in syncObjTypes) {
            syncObjTypesWithLinked.add(syncObjType)
            val linkedSyncObjTypes = buildLinkedSyncObjSubTypes(syncObjType)
            syncObjTypesWithLinked.addAll(linkedSyncObjTypes)
        }
        return syncObjTypesWithLinked
    }

    /**
     * Validated on the caller's thread, so an unsupported controller fails the request at once.
     * The work is queued under the controller's unid.
     */
    protected override fun controllerResync_singleDev(sessionHolder: SessionHolder, controller: Controller) {
        logger.info(logPrefix(controller) + "controllerResync_singleDev: " + ControllerRef(controller))
        if (!servicedByThisDriver(controller)) {
            throw IllegalArgumentException("Controller not serviced by this driver: " + ControllerRef(controller))
        }
        executor!!.submit(controller.unid, logPrefix(controller), ControllerResync_singleDevRunnable(controller.unid))
    }

    /**
     * Queues a door resync for each serviced child device, logging and skipping the others, then
     * records a CONTROLLER_RESYNC event.
     */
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
                val devReloaded = session.load(Dev::class.java, dev.unid)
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

    /**
     * Uses the platform of the door and of its parent rather than the DevMod rule of
     * servicedByThisDriver.
     */
    protected override fun doorResync_singleDev(sessionHolder: SessionHolder, door: Door) {
        val logPrefix = logPrefix(door)
        logger.info(logPrefix + "doorResync_singleDev: " + DoorRef(door))

        if (!doorServicedByThisDriver(door)) {
            throw IllegalArgumentException("Door not serviced by this driver: " + DoorRef(door))
        }

        executor!!.submit(door.unid, logPrefix, DoorResync_singleDevRunnable(EvtDevRef(door), logPrefix))
    }

    /**
     * Clears the door's sync state and replaces the tracker with a new one, identified by the door
     * unid. It then forgets every rejection, queues a fresh GET OPTIONS and records a DOOR_RESYNC
     * event.
     */
    private fun doorResync_singleDev_correctThread(doorState: DoorState) {
        val doorUnid = doorState.doorUnid

        val session = dbFacade.openSession()
        try {
            DbFacade.beginTransactionIfNotActive(session)

            val door = session.load(Door::class.java, doorUnid)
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

    /**
     * Validated on the caller's thread; the unlock command itself is queued by
     * DoorMomentaryUnlockTask.
     */
    protected override fun doorMomentaryUnlock_singleDev(sessionHolder: SessionHolder, door: Door, doorMomentaryUnlockDevActionParams: DoorMomentaryUnlockDevActionParams?) {
        val logPrefix = logPrefix(door)
        logger.info(logPrefix + "doorMomentaryUnlock_singleDev: " + DoorRef(door))

        if (!doorServicedByThisDriver(door)) {
            throw IllegalArgumentException("Door not serviced by this driver: " + DoorRef(door))
        }

        executor!!.submit(door.unid, logPrefix, DoorMomentaryUnlockTask(EvtDevRef(door), logPrefix))
    }

    /**
     * The bundle's model is checked against the door before anything is queued, so a mismatch
     * fails the request at once. The unid and the filename are required.
     */
    public override fun doorSoftwareUpdate_singleDev(sessionHolder: SessionHolder, door: Door, params: SoftwareUpdateDevActionParams) {
        val logPrefix = logPrefix(door)
        if (!doorServicedByThisDriver(door)) {
            throw IllegalArgumentException("Door not serviced by this driver: " + DoorRef(door))
        }
        val softwareUpdate = params.softwareUpdate
            ?: throw IllegalArgumentException("doorSoftwareUpdate_singleDev: SoftwareUpdateDevActionParams.softwareUpdate is null")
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

    /**
     * For example, a door pinned to DOOR_ZK_OMNI_AC20 with a filename that parses as the AC30
     * model throws. So does a door on the base DevMod, since it expects no model.
     */
    private fun verifyDoorModelMatchesSoftwareUpdate(door: Door, softwareUpdate: SoftwareUpdate, logPrefix: String) {
        // Fails when the door has no pinned model, the filename has no parsable model, or the two differ.
        val expectedModel = ZkOmniSoftwareUpdateFilenameParser.expectedDeviceNameForDevMod(door.devMod)
            ?: throw IllegalArgumentException(
                logPrefix + "doorSoftwareUpdate_singleDev: door is not pinned to a specific Omni model " +
                "(devMod=" + door.devMod + "); cannot safely select firmware bundle. " +
                "Pin the door to DOOR_ZK_OMNI_AC20 or DOOR_ZK_OMNI_AC30 first.")
        val bundleModel = ZkOmniSoftwareUpdateFilenameParser.parseModel(softwareUpdate.filename ?: "")
            ?: throw IllegalArgumentException(
                logPrefix + "doorSoftwareUpdate_singleDev: could not parse Omni model from filename '" +
                softwareUpdate.filename + "' (SoftwareUpdate unid=" + softwareUpdate.unid + ")")
        if (bundleModel != expectedModel) {
            throw IllegalArgumentException(
                logPrefix + "doorSoftwareUpdate_singleDev: bundle model '" + bundleModel + "' (from filename '" +
                softwareUpdate.filename + "') does not match door model '" + expectedModel +
                "' (from devMod=" + door.devMod + ")")
        }
    }

    /**
     * Validated on the caller's thread; the task only queues the control command for the next
     * poll.
     */
    protected override fun doorReboot_singleDev(sessionHolder: SessionHolder, door: Door) {
        val logPrefix = logPrefix(door)
        logger.info(logPrefix + "doorReboot_singleDev: " + DoorRef(door))

        if (!doorServicedByThisDriver(door)) {
            throw IllegalArgumentException("Door not serviced by this driver: " + DoorRef(door))
        }

        executor?.submit(door.unid, logPrefix, DoorReboot_singleDevRunnable(EvtDevRef(door), logPrefix))
    }

    /**
     * Replaces any control command not yet drained, after a warning, so a pending unlock is lost
     * to a reboot.
     */
    private fun doorReboot_singleDev_correctThread(doorState: DoorState) {
        logger.info(doorState.logPrefix + "doorReboot_singleDev_correctThread")

        if (doorState.pendingControlDeviceCommand != null) {
            logger.warn(doorState.logPrefix + "doorReboot_singleDev_correctThread: pendingControlDeviceCommand already set to " + doorState.pendingControlDeviceCommand)
        }

        // reboot command:
        val controlDeviceCommand = ControlDeviceCommand(COMMAND_ID_TO_BE_SET_LATER, "03000000")
        doorState.pendingControlDeviceCommand = controlDeviceCommand
        logger.info(doorState.logPrefix + "doorReboot_singleDev_correctThread: setting pending command: " + controlDeviceCommand)
    }

    /**
     * Requires the door and its physical parent to be on this platform; a door without a parent is
     * not serviced.
     */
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
        val PLATFORM: DevPlatform = DevPlatform.ZK_OMNI
        const val NAME: String = "ZKTeco Omni Driver"

        /**
         * The `DevMod` that maps to this driver.
         */
        val doorDevMod: DevMod = DevMod.DOOR_ZK_OMNI

        /**
         * Platform under which the sync trackers record state; it is the same as PLATFORM.
         */
        val syncStateTrackerDevPlatform: DevPlatform = DevPlatform.ZK_OMNI

        /**
         * Readable anywhere and set only inside this class.
         */
        var doorDisableEncryptionDefault = false
            private set

        /**
         * Decides the device pin space. When true, pins are holder unids and one device user
         * carries several cards; when false, pins are credential unids. It is read on every
         * conversion and lookup.
         */
        @JvmStatic
        var MULTI_CARD_USER_MODE_ENABLED: Boolean = true

        /**
         * Picks which inbound face or palm table is kept; see VlBioPushMode.
         */
        @JvmStatic
        var VL_BIO_PUSH_MODE = VlBioPushMode.BIOPHOTO_ONLY

        /**
         * Passed to every user conversion in domain2ApiUpdate.
         */
        val DATE_FORMAT_OPTION = ZkOmniDateFormat.DateFormatOption.DISABLED

        /**
         * The pin the device uses for the cred: the cred holder's unid in multi-card user mode,
         * otherwise the cred's own unid.
         */
        @JvmStatic
        fun deviceSidePinForCred(cred:Cred): Int? {
            // For example, a credential with unid 101 held by holder 77 gives 77 in multi-card
            // mode and 101 otherwise; a credential without a holder gives null in multi-card mode.
            return if (MULTI_CARD_USER_MODE_ENABLED) {
                cred.credHolder?.unid
            } else {
                cred.unid   // the pin is the cred
            }
        }
    }

    /**
     * For example, holiday 7 with type 2 gives 7:2.
     */
    private fun createHolidayRemoteTagEntry(holiday: Holiday):CharSequence {
        return "${holiday.holiday}:${holiday.holidayType}"
    }

    /**
     * Writes one door's online state. The claim is taken by PeriodicDevStateRunnable before it
     * submits this task, so here the claim is only renewed and then released in finally.
     */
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
                    // A door with no DoorState is skipped, and nothing is written for it.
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

    /**
     * Queues the unlock command under the door's claim. It goes out on the door's next getrequest,
     * replacing any control command not yet sent.
     */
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
                val command = ControlDeviceCommand(COMMAND_ID_TO_BE_SET_LATER, "01010105")
                doorState.pendingControlDeviceCommand = command
                logger.info(doorState.logPrefix + "DoorMomentaryUnlockTask: setting pending command: " + command)
                // put, not update, stores the state changed here.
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

    /**
     * Takes the claim, queues the reboot through doorReboot_singleDev_correctThread, stores the
     * state and releases the claim. Any failure is logged as a warning.
     */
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

    /**
     * Takes the claim and resyncs the door. A missing DoorState is logged and skipped. Exceptions
     * are not caught here, but the claim is released in finally.
     */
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

    /**
     * Retrieve states for all known doors.
     */
    inner class PeriodicDevStateRunnable : Runnable {
        /**
         * Reschedules itself after each run, even a failed one, so the refresh goes on until the
         * executor is gone.
         */
        override fun run() {
            try {
                runSafe()
            } catch (e: Exception) {
                logger.error(e, e)
            }

            executor?.schedule(null, PeriodicDevStateRunnable(), PERIODIC_DEV_STATE_INTERVAL_MINUTES.toLong(), TimeUnit.MINUTES)
        }

        /**
         * The run action that may throw [Exception].
         */
        private fun runSafe() {
            // Selects doors by the three Omni door DevMods, whether or not they are enabled. A
            // door that cannot be claimed is skipped; for the others, the claim is handed to
            // DevStateRunnable_SingleDoor, which releases it.
            val dss = LinkedHashSet<Pair<EvtDevRef, EvtAccountRef?>>()

            dbFacade.openSession().let {
                try {
                    val result = it
                            .createCriteria(Door::class.java)
                            .add(Restrictions.`in`(ObjPropertyAuto.Controller.devMod.propertyName,
                                    listOf(DevMod.DOOR_ZK_OMNI, DevMod.DOOR_ZK_OMNI_AC20, DevMod.DOOR_ZK_OMNI_AC30)))
                            .list() as List<Door>

                    result.forEach {
                        val pair = Pair(EvtDevRef(it),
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
        /**
         * Any failure is logged; the task runs once and is not rescheduled.
         */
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
            // Writes the same three aspects as onDbChanges_CorrectThread does for a newly inserted
            // placeholder controller.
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

        /**
         * Reads the file under the door's claim, computes its size and MD5, and queues the
         * UPGRADE. lastIssuedUpgradeVersionNumber is set at once, while lastIssuedUpgradeCommand
         * is set only when doHandleGetRequest drains the command. A missing file throws
         * FileNotFoundException, which the generic catch logs as a warning.
         */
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

                val url = URL_PREFIX + softwareUpdateUnid

                val cmd = UpgradeCommand(
                    COMMAND_ID_TO_BE_SET_LATER,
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
            // Falls back to swupdates when no update path is configured, the same fallback
            // handleGetFile uses.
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
            // Each missing value counts as ordinal 0. For example, ordinals 3, 1 and 7 give 3/1/7
            // on a system whose separator is a slash.
            val pp: Int = devPlatform?.ordinal ?: 0
            val pt: Int = devType?.ordinal ?: 0
            val pm: Int = devMod?.ordinal ?: 0

            return "" + pp + File.separator + pt + File.separator + pm
        }
    }
}
