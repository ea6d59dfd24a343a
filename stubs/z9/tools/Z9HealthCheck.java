// Stand-in for the host platform's class z9.tools.Z9HealthCheck.
package z9.tools;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.security.cert.X509Certificate;
import javax.net.ssl.*;

public class Z9HealthCheck {
    // GETs the URL; throws unless the answer is 2xx. Over https to this machine the server's self-signed cert is accepted.
    public static void healthCheck(String url) throws Exception {
        URL u = new URL(url);
        HttpURLConnection c = (HttpURLConnection) u.openConnection();
        if (c instanceof HttpsURLConnection && InetAddress.getByName(u.getHost()).isLoopbackAddress()) {
            TrustManager trustAll = new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] chain, String authType) {}
                public void checkServerTrusted(X509Certificate[] chain, String authType) {}
                public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
            };
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(null, new TrustManager[] { trustAll }, null);
            ((HttpsURLConnection) c).setSSLSocketFactory(ssl.getSocketFactory());
            ((HttpsURLConnection) c).setHostnameVerifier((host, session) -> true);
        }
        c.setConnectTimeout(10000);
        c.setReadTimeout(10000);
        try {
            int code = c.getResponseCode();
            if (code < 200 || code > 299) throw new IOException("Health check failed: HTTP " + code + " from " + url);
        } finally {
            c.disconnect();
        }
    }
}
