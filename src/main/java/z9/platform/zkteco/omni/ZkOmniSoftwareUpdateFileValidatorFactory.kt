/*
 * Chooses the ZK Omni firmware validator and filename parser for a DevMod. AC20 and AC30 get a
 * validator that expects their model name and treats arch as the expected chipset, so a null arch
 * skips the chipset check. Every other DevMod gets null from both methods.
 */
package z9.platform.zkteco.omni

import z9.obfuscation.Obfuscate
import z9.om.dev.DevMod
import z9.platform.SoftwareUpdateFileValidator
import z9.platform.SoftwareUpdateFileValidatorFactory
import z9.platform.SoftwareUpdateFilenameParser

@Obfuscate
class ZkOmniSoftwareUpdateFileValidatorFactory : SoftwareUpdateFileValidatorFactory {
  override fun createSoftwareUpdateFileValidator(
      devMod: DevMod,
      arch: String?
  ): SoftwareUpdateFileValidator? =
      when (devMod) {
        DevMod.DOOR_ZK_OMNI_AC20 -> ZkOmniSoftwareUpdateFileValidator(ZkOmniSoftwareUpdateFilenameParser.MODEL_OMNI_AC20, arch)
        DevMod.DOOR_ZK_OMNI_AC30 -> ZkOmniSoftwareUpdateFileValidator(ZkOmniSoftwareUpdateFilenameParser.MODEL_OMNI_AC30, arch)
        else -> {
          null
        }
      }

  override fun createSoftwareUpdateFilenameParser(
      devMod: DevMod
  ): SoftwareUpdateFilenameParser? =
      when (devMod) {
        DevMod.DOOR_ZK_OMNI_AC20, DevMod.DOOR_ZK_OMNI_AC30 -> ZkOmniSoftwareUpdateFilenameParser()
        else -> null
      }
}
