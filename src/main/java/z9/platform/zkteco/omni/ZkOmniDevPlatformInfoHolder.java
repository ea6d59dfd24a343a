/*
 * Builds the ZK Omni platform description once, when the class loads, and gives every caller that
 * same shared object; it maps two device creation templates to one template data factory and adds
 * a software update file validator factory.
 */
package z9.platform.zkteco.omni;

import z9.obfuscation.NoObfuscate;
import z9.obfuscation.NoObfuscateReason;
import z9.om.api.DevCreationTemplateType;
import z9.om.dev.DevPlatform;
import z9.platform.DevPlatformInfo;
import z9.platform.DevPlatformInfoBuilder;
import z9.platform.DevPlatformInfoHolder;

/**
 * {@link DevPlatformInfoHolder} for ZK Omni devices.
 */
@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
public final class ZkOmniDevPlatformInfoHolder implements DevPlatformInfoHolder {
    private static final DevPlatformInfo INSTANCE;

    static {
        // Both template types register the same factory class, so they share one template data
        // implementation.
        INSTANCE = new DevPlatformInfoBuilder(DevPlatform.ZK_OMNI)
            .add(DevCreationTemplateType.DOOR_ZK_OMNI, DevCreationTemplateData_ZK_OMNI.Factory.class)
            .add(DevCreationTemplateType.IO_CONTROLLER_ZK_OMNI_API_PLACEHOLDER, DevCreationTemplateData_ZK_OMNI.Factory.class)
            .softwareUpdateFileValidatorFactory(new ZkOmniSoftwareUpdateFileValidatorFactory())
            .build();
    }

    @Override
    public DevPlatformInfo getInstance() {
        // Every call returns the same prebuilt object rather than building a new one.
        return INSTANCE;
    }
}
