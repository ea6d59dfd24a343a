package z9.drivers.zkteco.omni

import io.javalin.Javalin
import io.javalin.apibuilder.ApiBuilder
import java.util.LinkedHashMap
import java.util.WeakHashMap
import java.util.concurrent.TimeUnit
import net.jcip.annotations.GuardedBy
import org.eclipse.jetty.server.ConnectionFactory
import org.eclipse.jetty.server.HttpConfiguration
import org.eclipse.jetty.server.HttpConnectionFactory
import org.eclipse.jetty.server.SecureRequestCustomizer
import org.eclipse.jetty.server.ServerConnector
import org.eclipse.jetty.server.SslConnectionFactory
import org.eclipse.jetty.util.ssl.SslContextFactory
import z9.config.ZkOmniDriverConfig
import z9.daemon.Z9DaemonGlobals
import z9.db.DbFacade
import z9.drivers.DriverBase
import z9.drivers.RoundRobinScheduledExecutorService
import z9.drivers.apisync.DriverManagedStateDistributor
import z9.drivers.diagnostics.HealthCheckHandler
import z9.drivers.redis.LocalSerializingCacheImpl
import z9.drivers.zkteco.omni.om.PropertiesSerializer
import z9.drivers.zkteco.omni.om.records.RecordDeserializer
import z9.license.LicenseFacade
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.om.dev.DevMod
import z9.om.dev.DevPlatform
import z9.om.sync.SyncObjSubType
import z9.om.sync.SyncObjType
import z9.platform.DevPlatformMgr
import z9.util.KeystoreUtil
import z9.webserver.HttpStatusCodeException

@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
class ZkOmniDriver : DriverBase(logger) {
    @Volatile private var stopping: Boolean = false
    private var javalin: Javalin? = null
    private var executor: RoundRobinScheduledExecutorService? = null
    private val propertiesSerializer: PropertiesSerializer = PropertiesSerializer()
    private val recordDeserializer: RecordDeserializer = RecordDeserializer()
    private val syncObjTypes: Array<SyncObjType>
    private val syncObjSubTypes: Set<SyncObjSubType>
    private val maxChanges: Map<SyncObjType, Int>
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
        syncObjTypesWithLinked = buildSyncObjTypesWithLinked(syncObjTypes)
    }
    private lateinit var doorStatesBackingStore: z9.drivers.zkteco.omni.DoorStatesBackingStore
    private lateinit var driverManagedStateDistributor: DriverManagedStateDistributor
    private lateinit var healthCheckHandler: HealthCheckHandler

    @GuardedBy("unknownSerialNumbers")
    private val unknownSerialNumbers: WeakHashMap<String, Int> = WeakHashMap()
    private var unknownSerialNumbersReported: Int = 0
    private val MAX_UNKNOWN_SERIAL_NUMBERS_TO_REPORT_TOTAL = 500

    private val SCHED_PLACEHOLDER_OBJ_VERSION = -1

    private val DEVICE_TYPE_ACC = "acc"
    @GuardedBy("unsupportedModeReported") private val unsupportedModeReported: MutableMap<String, String> = LinkedHashMap<String, String>()
    private val MAX_REJECTED_ATTEMPTS = 3

    override fun run(daemonGlobals: Z9DaemonGlobals, threadGroup: ThreadGroup) {
        LicenseFacade.verifyDevPlatformForDriver(PLATFORM)
        DevPlatformMgr.verifyDevPlatformsContains(PLATFORM)

        this.daemonGlobals = daemonGlobals
        this.dbFacade = DbFacade(logger, daemonGlobals)
        this.healthCheckHandler = daemonGlobals.healthCheckHandler
        // Fall back to a local cache when no distributed cache is available.
        val distributedCache = daemonGlobals.driverCoordinator.distributedCache ?: LocalSerializingCacheImpl()
        this.doorStatesBackingStore = z9.drivers.zkteco.omni.DoorStatesBackingStoreImpl_DistributedCache(distributedCache)

        driverManagedStateDistributor = daemonGlobals.driverCoordinator.getDriverManagedStateDistributor(PLATFORM, this.javaClass.name)

        val daemonConfig = daemonGlobals.daemonConfig
        val omniDriverConfig = daemonConfig.zkOmniDriverConfig ?: ZkOmniDriverConfig()
        val webServerConfig = omniDriverConfig.webServerConfig
        val listenPort = if (webServerConfig.listenPort != 0) webServerConfig.listenPort else 7100
        val scheme: String
        if (webServerConfig.isUseHttps) {
            scheme = "https"
            val keystoreConfig = webServerConfig.keystoreConfig ?: throw Exception("useHttps=true, but no keystoreConfig")
            val keystoreFilepath = keystoreConfig.keystore ?: throw Exception("useHttps=true, but no keystore")
            KeystoreUtil.generateKeystoreIfMissing(keystoreConfig)
            val sslContextFactory = SslContextFactory.Server()
            sslContextFactory.setKeyStorePath(keystoreFilepath) // set keystore
            sslContextFactory.setKeyStorePassword(keystoreConfig.keystorePassword) // set keystore password
            val httpConfig = HttpConfiguration()
            httpConfig.setSecureScheme("https")
            httpConfig.setSecurePort(listenPort)
            val customizer = SecureRequestCustomizer()
            customizer.setSniHostCheck(false)
            httpConfig.addCustomizer(customizer)
            javalin = Javalin.create { javalinConfig ->
                javalinConfig.startup.showJavalinBanner = false
                javalinConfig.jetty.port = listenPort
                javalinConfig.jetty.addConnector { server, _ ->
                    val factories = arrayOf<ConnectionFactory>(SslConnectionFactory(sslContextFactory, "http/1.1"), HttpConnectionFactory(httpConfig))
                    val sslConnector = ServerConnector(server, *factories)
                    sslConnector.port = listenPort
                    sslConnector
                }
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
                javalinConfig.routes.exception(HttpStatusCodeException::class.java, ZkOmniDriverRunClosure2x3)
                javalinConfig.routes.exception(Exception::class.java, ZkOmniDriverRunClosure2x4)
                javalinConfig.routes.error(404) { ctx ->
                    logger.warn("Unhandled request: ${ctx.method()} ${ctx.path()} - ${ctx.queryParamMap()}")
                    ctx.status(404).result("Not found")
                }
            }
        } else {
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
                javalinConfig.routes.exception(HttpStatusCodeException::class.java, ZkOmniDriverRunClosure3x2)
                javalinConfig.routes.exception(Exception::class.java, ZkOmniDriverRunClosure3x3)
                javalinConfig.routes.error(404) { ctx ->
                    logger.warn("Unhandled request: ${ctx.method()} ${ctx.path()} - ${ctx.queryParamMap()}")
                    ctx.status(404).result("Not found")
                }
            }
        }
        logger.info("Starting Javalin web server, using " + scheme + ", listening on port " + listenPort)
        javalin!!.start(listenPort)

        val numExecutorThreads = omniDriverConfig.numExecutorThreads ?: 1
        if (numExecutorThreads > 1) {
            if (logger.isDebugEnabled) logger.debug("numExecutorThreads: " + numExecutorThreads)
        }
        executor = RoundRobinScheduledExecutorService(threadGroup, "<ZKTeco Omni Driver>", numExecutorThreads)

        addDoorStates()

        // load initial dev states and execute
        executor!!.submit(null, InitialDevStateRunnable())
        // schedule periodic dev states after 15 minutes
        executor!!.schedule(null, PeriodicDevStateRunnable(), 15, TimeUnit.MINUTES)
    }

    override fun stop() {
        stopping = true
        if (javalin != null) javalin!!.stop()
        if (executor != null) executor!!.shutdownNow()
    }

    override fun join(millis: Int) {
        if (executor != null) executor!!.join(millis)
    }

    override fun getThreads(): List<Thread>? {
        return if (executor != null) executor!!.allThreads else null
    }

    private fun findDoorStateByUnid(doorUnid: Int): DoorState? {
        return doorStatesBackingStore.get(doorUnid)
    }

    private fun getOnlineDoorStateByUnid(doorUnid: Int): DoorState {
        val doorState = findDoorStateByUnid(doorUnid) ?: throw Exception("DoorState not found for unid=" + doorUnid)
        return doorState
    }

    enum class VlBioPushMode {
        BIOPHOTO_ONLY,
        BIODATA_ONLY
    }

    companion object {
        private val PLATFORM = DevPlatform.ZK_OMNI
        const val NAME: String = "ZKTeco Omni Driver"
        private val doorDevMod = DevMod.DOOR_ZK_OMNI
        private val syncStateTrackerDevPlatform = DevPlatform.ZK_OMNI
        private var doorDisableEncryptionDefault = false
        private var MULTI_CARD_USER_MODE_ENABLED = true
        private var VL_BIO_PUSH_MODE = VlBioPushMode.BIOPHOTO_ONLY

        private val DATE_FORMAT_OPTION: ZkOmniDateFormat.DateFormatOption = ZkOmniDateFormat.DateFormatOption.DISABLED
    }
}
