/*
 * Starts a real ZkOmniDriver against its own in-memory H2 database and a free local port. It also
 * provides helpers that seed rows, send the device's HTTP requests and read back stored events and
 * aspect states. Construction builds the globals and the database facade, start launches the
 * driver, and close stops it; tests seed rows before calling start and then drive the endpoints.
 * Every database helper runs through tx in its own committed transaction, so callers get entities
 * whose unids they can compare later. poll and waitFor retry with short sleeps until a reply or a
 * condition turns up.
 */
package z9.drivers.zkteco.omni

import java.math.BigInteger
import java.net.ServerSocket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.util.Properties
import org.apache.logging.log4j.LogManager
import org.hibernate.Session
import z9.daemon.Z9Daemon
import z9.db.DbFacade
import z9.om.Account
import z9.om.cred.CardPin
import z9.om.cred.Cred
import z9.om.cred.priv.CredPrivBinding
import z9.om.credholder.CredHolder
import z9.om.dev.DevMod
import z9.om.dev.DevPlatform
import z9.om.dev.state.DevAspectStateValue
import z9.om.dev.types.Controller
import z9.om.dev.types.Door
import z9.om.evt.Evt

/** The real driver started behind the licence check on the host stand-in, with its own H2 database and a free port. */
class OmniTestHost(settings: Map<String, String> = emptyMap()) : AutoCloseable {
    /**
     * Binding port 0 lets the operating system choose a free port. The socket is closed straight
     * away so the driver can bind the same number.
     */
    val port = ServerSocket(0).use { it.localPort }
    val dir = Files.createTempDirectory("omni-test").toFile()
    val globals = Z9Daemon.buildGlobals(Properties().apply {
        // Each host takes the next value of the shared counter for its database name, for example
        // omni0 and then omni1, so hosts do not share rows. DB_CLOSE_DELAY=-1 keeps the in-memory
        // database alive between the separate sessions that tx opens and closes.
        put("jdbcUrl", "jdbc:h2:mem:omni${dbCount++};DB_CLOSE_DELAY=-1")
        put("listenPort", "$port")
        put("softwareUpdatePath", "$dir/swupdates")
        put("numExecutorThreads", "1")
        // Caller settings are added last, so they replace any default set above.
        putAll(settings)
    })
    val db = DbFacade(LogManager.getLogger("test"), globals)
    val driver = ZkOmniDriver()
    private val client = HttpClient.newHttpClient()

    /**
     * Returns this so calls can be chained, as in host.start().connect(sn).
     */
    fun start(): OmniTestHost { driver.start(globals, ThreadGroup("test")); return this }

    override fun close() { driver.stop() }

    /**
     * Commits only if block returns normally. If block throws, nothing is committed and the
     * exception propagates, but the session is still closed.
     */
    fun <T> tx(block: (Session) -> T): T {
        val session = db.openSession()
        try {
            DbFacade.beginTransactionIfNotActive(session)
            val result = block(session)
            DbFacade.flushAndCommit(session)
            return result
        } finally {
            db.closeSession(session)
        }
    }

    /** A device's HTTP request; returns status and body. */
    fun http(method: String, pathAndQuery: String, body: String = ""): Pair<Int, String> {
        val request = HttpRequest.newBuilder(URI("http://localhost:$port$pathAndQuery"))
            .method(method, HttpRequest.BodyPublishers.ofString(body)).build()
        val response = client.send(request, HttpResponse.BodyHandlers.ofString())
        return response.statusCode() to response.body()
    }

    fun get(pathAndQuery: String) = http("GET", pathAndQuery)
    fun post(pathAndQuery: String, body: String) = http("POST", pathAndQuery, body)

    /** Registration and initialization, as a device does before anything else. */
    fun connect(serial: String) {
        // Registration comes before the cdata GET, as on a device. The device name sent is the
        // door model's DevMod.
        post("/iclock/registry?SN=$serial", "DeviceType=acc,~DeviceName=${DevMod.DOOR_ZK_OMNI},FirmVer=AC Ver 5.7.8.3033")
        get("/iclock/cdata?SN=$serial&options=all&pushver=3.1.2&DeviceType=acc")
    }

    /** Polls until the reply is something other than "OK" (or gives up). */
    fun poll(serial: String, tries: Int = 50): String {
        repeat(tries) {
            val body = get("/iclock/getrequest?SN=$serial").second
            // The first reply other than "OK" is returned at once. With the defaults that means up
            // to 50 tries about 100 ms apart, roughly five seconds, before "OK" is returned.
            if (body != "OK") return body
            Thread.sleep(100)
        }
        return "OK"
    }

    /**
     * Ordered by unid so that tests which destructure the list get a stable order.
     */
    fun evts(): List<Evt> = tx { s -> s.createQuery("from Evt order by unid", Evt::class.java).list() }

    fun aspectStates(devUnid: Int): List<DevAspectStateValue> = tx { s ->
        s.createQuery("from DevAspectStateValue where devUnid = :d", DevAspectStateValue::class.java).setParameter("d", devUnid).list()
    }

    /**
     * The condition is checked before any sleep, so one that already holds returns at once. On
     * timeout the AssertionError names what was awaited.
     */
    fun waitFor(what: String, timeoutMs: Long = 5000, test: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!test()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(50)
        }
    }

    fun addAccount(): Account = tx { s -> Account().also { s.save(it) } }

    fun addController(account: Account? = null, devMod: DevMod = DevMod.IO_CONTROLLER_ZK_OMNI_API_PLACEHOLDER): Controller = tx { s ->
        Controller().also {
            it.name = "Controller ${it.hashCode()}"
            it.devPlatform = DevPlatform.ZK_OMNI
            it.devMod = devMod
            it.enabled = true
            it.account = account
            s.save(it)
        }
    }

    /** An enabled ZK Omni door whose serial number is its external id. */
    fun addDoor(serial: String, parent: Controller? = null, devMod: DevMod = DevMod.DOOR_ZK_OMNI): Door = tx { s ->
        Door().also {
            it.name = "Door $serial"
            it.serialNum = serial
            it.externalId = serial
            it.devPlatform = DevPlatform.ZK_OMNI
            it.devMod = devMod
            it.enabled = true
            // A door takes its parent's account, or none without a parent. RealTimeEventTest
            // relies on this to put two doors under different accounts.
            it.account = parent?.account
            it.physicalParent = parent
            s.save(it)
        }
    }

    /** A card credential of a new holder, bound directly to the door. */
    fun addCard(door: Door, cardNum: Long, pin: String? = null): Cred = tx { s ->
        val holder = CredHolder().also { it.name = "Holder $cardNum"; it.enabled = true; it.account = door.account; s.save(it) }
        // The credential is bound straight to the door by a CredPrivBinding, and both ends of the
        // holder link are set before saving. The number is stored as a BigInteger, so 0x1234
        // becomes credNum 4660.
        Cred().also { cred ->
            cred.name = "Card $cardNum"
            cred.enabled = true
            cred.account = door.account
            cred.credHolder = holder
            cred.cardPin = CardPin().also { it.credNum = BigInteger.valueOf(cardNum); it.pin = pin }
            cred.privBindings.add(CredPrivBinding().also { it.cred = cred; it.devAsDoorAccessPriv = door })
            holder.creds.add(cred)
            s.save(cred)
        }
    }

    companion object {
        /**
         * Counts the hosts created so far in the JVM; each new host uses the next value in its
         * database name.
         */
        private var dbCount = 0
    }
}
