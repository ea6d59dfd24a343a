/*
 * Starts the driver with HTTPS options that point at a keystore path which does not exist yet. It
 * checks that start creates the keystore and that registry then answers over TLS. The test client
 * accepts every certificate chain, so the certificate in the created keystore is accepted without
 * a trust store.
 */
package z9.drivers.zkteco.omni

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.X509TrustManager
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class HttpsTest {
    /**
     * Accepts any client or server chain and names no accepted issuers.
     */
    private val trustAll = object : X509TrustManager {
        override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {}
        override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {}
        override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
    }

    @Test
    fun `a missing keystore is created and the driver answers over TLS`() {
        val keystore = Files.createTempDirectory("omni-ks").resolve("ks.p12")
        OmniTestHost(mapOf("useHttps" to "true", "keystore" to "$keystore", "keystorePassword" to "changeit")).use { host ->
            host.addDoor("SN1")
            assertFalse(Files.exists(keystore))
            host.start()
            // The keystore is written by start itself.
            assertTrue(Files.exists(keystore))
            host.driver.healthCheck() // polls https://localhost:<port>/iclock/health-check
            // The TLS context is built from trustAll alone, and with null key managers the client
            // presents no certificate.
            val client = HttpClient.newBuilder().sslContext(SSLContext.getInstance("TLS").apply { init(null, arrayOf(trustAll), null) }).build()
            val request = HttpRequest.newBuilder(URI("https://localhost:${host.port}/iclock/registry?SN=SN1"))
                .POST(HttpRequest.BodyPublishers.ofString("DeviceType=acc,~DeviceName=OmniAC20,FirmVer=x")).build()
            val response = client.send(request, HttpResponse.BodyHandlers.ofString())
            assertEquals(200, response.statusCode())
            assertTrue(response.body().startsWith("RegistryCode="), response.body())
        }
    }
}
