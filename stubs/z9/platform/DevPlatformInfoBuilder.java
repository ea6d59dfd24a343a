// Stand-in for the host platform's class z9.platform.DevPlatformInfoBuilder.
package z9.platform;

import java.util.LinkedHashMap;
import java.util.Map;
import z9.db.importexport.demodata.DevCreationTemplateDataFactory;
import z9.om.api.DevCreationTemplateType;
import z9.om.dev.DevPlatform;

public class DevPlatformInfoBuilder {
    private final DevPlatform devPlatform;
    private final Map<DevCreationTemplateType, Class<? extends DevCreationTemplateDataFactory>> templates = new LinkedHashMap<>();
    private SoftwareUpdateFileValidatorFactory softwareUpdateFileValidatorFactory;

    public DevPlatformInfoBuilder(DevPlatform devPlatform) { this.devPlatform = devPlatform; }

    public DevPlatformInfoBuilder add(DevCreationTemplateType type, Class<? extends DevCreationTemplateDataFactory> factoryClass) {
        templates.put(type, factoryClass);
        return this;
    }

    public DevPlatformInfoBuilder softwareUpdateFileValidatorFactory(SoftwareUpdateFileValidatorFactory factory) {
        this.softwareUpdateFileValidatorFactory = factory;
        return this;
    }

    public DevPlatformInfo build() { return new DevPlatformInfo(devPlatform, templates, softwareUpdateFileValidatorFactory); }
}
