// Stand-in for the host platform's class z9.om.dev.actions.SoftwareUpdateDevActionParams.
package z9.om.dev.actions;

import z9.om.softwareupdate.SoftwareUpdate;

public class SoftwareUpdateDevActionParams {
    private final SoftwareUpdate softwareUpdate;

    public SoftwareUpdateDevActionParams(SoftwareUpdate softwareUpdate) { this.softwareUpdate = softwareUpdate; }
    public SoftwareUpdate getSoftwareUpdate() { return softwareUpdate; }
}
