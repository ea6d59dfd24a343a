// Stand-in for the host platform's class z9.presentation.SoftwareVersion.
package z9.presentation;

public class SoftwareVersion {
    public static final String PRODUCT = "Z9 Daemon";
    public static final String VERSION = "1.0-SNAPSHOT";
}
