// Stand-in for the host platform's class z9.platform.SoftwareUpdateFileValidatorFactory.
package z9.platform;

import z9.om.dev.DevMod;

public interface SoftwareUpdateFileValidatorFactory {
    SoftwareUpdateFileValidator createSoftwareUpdateFileValidator(DevMod devMod, String arch);
    SoftwareUpdateFilenameParser createSoftwareUpdateFilenameParser(DevMod devMod);
}
