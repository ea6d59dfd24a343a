// Stand-in for the host platform's class z9.config.KeystoreConfig.
package z9.config;

public class KeystoreConfig {
    private String keystore;
    private String keystorePassword;

    public String getKeystore() { return keystore; }
    public void setKeystore(String keystore) { this.keystore = keystore; }
    public String getKeystorePassword() { return keystorePassword; }
    public void setKeystorePassword(String keystorePassword) { this.keystorePassword = keystorePassword; }
}
