// Stand-in for the host platform's class z9.util.KeystoreUtil.
package z9.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import z9.config.KeystoreConfig;

public class KeystoreUtil {
    // Creates a self-signed key pair for "localhost" with the JDK's keytool when the keystore file does not exist.
    public static void generateKeystoreIfMissing(KeystoreConfig config) throws IOException, InterruptedException {
        File file = new File(config.getKeystore());
        if (file.exists()) return;
        String password = config.getKeystorePassword();
        if (password == null || password.length() < 6) throw new IOException("keystorePassword must have at least 6 characters");
        File dir = file.getAbsoluteFile().getParentFile();
        if (dir != null) dir.mkdirs();
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        String type = file.getName().toLowerCase().endsWith(".jks") ? "JKS" : "PKCS12";
        ProcessBuilder pb = new ProcessBuilder(keytool, "-genkeypair", "-alias", "z9", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "3650", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-storetype", type,
                "-keystore", file.getPath(), "-storepass:env", "Z9_KEYSTORE_PASSWORD", "-keypass:env", "Z9_KEYSTORE_PASSWORD")
                .redirectErrorStream(true);
        pb.environment().put("Z9_KEYSTORE_PASSWORD", password); // kept off the command line
        Process p = pb.start();
        String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IOException("keytool failed creating " + file + ": " + output.trim());
    }
}
