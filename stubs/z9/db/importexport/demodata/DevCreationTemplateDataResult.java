// Stand-in for the host platform's class z9.db.importexport.demodata.DevCreationTemplateDataResult.
package z9.db.importexport.demodata;

import java.util.List;
import z9.om.dev.Dev;

public class DevCreationTemplateDataResult {
    private final List<Dev> devs;

    public DevCreationTemplateDataResult(List<Dev> devs) { this.devs = devs; }

    public List<Dev> getDevs() { return devs; }
}
