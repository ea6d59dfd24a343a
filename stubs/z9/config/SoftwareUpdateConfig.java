// Stand-in for the host platform's class z9.config.SoftwareUpdateConfig.
package z9.config;

public class SoftwareUpdateConfig {
    private String softwareUpdatePath = "swupdates";

    public String getSoftwareUpdatePath() { return softwareUpdatePath; }
    public void setSoftwareUpdatePath(String softwareUpdatePath) { this.softwareUpdatePath = softwareUpdatePath; }
}
