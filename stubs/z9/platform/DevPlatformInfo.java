// Stand-in for the host platform's class z9.platform.DevPlatformInfo.
package z9.platform;

import java.util.Map;
import z9.db.importexport.demodata.DevCreationTemplateDataFactory;
import z9.om.api.DevCreationTemplateType;
import z9.om.dev.DevPlatform;

public class DevPlatformInfo {
    private final DevPlatform devPlatform;
    private final Map<DevCreationTemplateType, Class<? extends DevCreationTemplateDataFactory>> templates;
    private final SoftwareUpdateFileValidatorFactory softwareUpdateFileValidatorFactory;

    DevPlatformInfo(DevPlatform devPlatform, Map<DevCreationTemplateType, Class<? extends DevCreationTemplateDataFactory>> templates,
                    SoftwareUpdateFileValidatorFactory softwareUpdateFileValidatorFactory) {
        this.devPlatform = devPlatform;
        this.templates = Map.copyOf(templates);
        this.softwareUpdateFileValidatorFactory = softwareUpdateFileValidatorFactory;
    }

    public DevPlatform getDevPlatform() { return devPlatform; }
    public Map<DevCreationTemplateType, Class<? extends DevCreationTemplateDataFactory>> getTemplates() { return templates; }
    public SoftwareUpdateFileValidatorFactory getSoftwareUpdateFileValidatorFactory() { return softwareUpdateFileValidatorFactory; }
}
