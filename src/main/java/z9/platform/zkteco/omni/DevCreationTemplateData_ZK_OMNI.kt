/*
 * Builds new, unsaved ZK Omni devices from a template's params. generateData picks a path by
 * template type: the door path makes a batch of doors under the given parent, and the controller
 * path checks the license and then makes a single controller. Both paths return the devices in a
 * DevCreationTemplateDataResult. In each path, params are applied first, then fixed fields are
 * set, which overwrites any value the params held for those fields. Name uniqueness is checked
 * last, once every other field is in place. The nested Factory only passes its arguments to the
 * constructor.
 */
package z9.platform.zkteco.omni

import java.util.ArrayList

import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import org.hibernate.Session
import org.joda.time.DateTimeZone

import z9.db.DbFacade
import z9.db.UniqueNameHelper
import z9.db.importexport.demodata.DevCreationTemplateData
import z9.db.importexport.demodata.DevCreationTemplateDataFactory
import z9.db.importexport.demodata.DevCreationTemplateDataResult
import z9.db.importexport.demodata.DevNamer
import z9.db.importexport.demodata.DoorNamer
import z9.drivers.spcore.SpCoreDriverHelper
import z9.license.LicenseFacade
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.om.Account
import z9.om.Node
import z9.om.api.DevCreationTemplateParams
import z9.om.api.DevCreationTemplateType
import z9.om.cred.datalayout.DataLayout
import z9.om.dev.Dev
import z9.om.dev.DevMod
import z9.om.dev.DevPlatform
import z9.om.dev.DevSubType
import z9.om.dev.DevType
import z9.om.dev.DevUse
import z9.om.dev.types.Controller
import z9.om.dev.types.Door
import z9.presentation.StringFormatter
import z9.xml.DoorRef

private val logger: Logger = LogManager.getLogger(DevCreationTemplateData_ZK_OMNI::class.java)

@NoObfuscate(reason = NoObfuscateReason.EXTERNAL)
class DevCreationTemplateData_ZK_OMNI(
    nodeId: Long?,
    language: String?,
    devCreationTemplateParams: DevCreationTemplateParams,
    private val dataLayouts: List<DataLayout>
) : DevCreationTemplateData(nodeId, language, devCreationTemplateParams) {

  class Factory : DevCreationTemplateDataFactory {
    override fun createDevCreationTemplateParams(type: DevCreationTemplateType): DevCreationTemplateParams {
      return DevCreationTemplateParams(type)
    }

    override fun createTemplateData(
        nodeId: Long,
        language: String,
        devCreationTemplateParams: DevCreationTemplateParams,
        dataLayouts: List<DataLayout>
    ): DevCreationTemplateData {
      return DevCreationTemplateData_ZK_OMNI(nodeId, language, devCreationTemplateParams, dataLayouts)
    }
  }

  // Only the door and controller template types are handled; any other type throws
  // IllegalArgumentException before any device is built.
  override fun generateData(session: Session, node: Node, parentDev: Dev, account: Account?): DevCreationTemplateDataResult {
    val result: DevCreationTemplateDataResult
    when(devCreationTemplateParams.type) {
      DevCreationTemplateType.DOOR_ZK_OMNI -> result = generateData_Lock(session, node, parentDev, account)
      DevCreationTemplateType.IO_CONTROLLER_ZK_OMNI_API_PLACEHOLDER -> result = generateData_Controller(session, node, parentDev, account)
      else -> throw IllegalArgumentException("Unknown/unsupported DevCreationTemplateType: ${devCreationTemplateParams.type}")
    }
    return result
  }

  private fun generateData_Lock(
      session: Session,
      node: Node,
      parentDev: Dev,
      account: Account?
  ): DevCreationTemplateDataResult {
    val stringFormatter = StringFormatter.INSTANCE(language)

    val result = ArrayList<Dev>()
    when (devCreationTemplateParams.type) {
      DevCreationTemplateType.DOOR_ZK_OMNI -> {
        // A null quantity means one door. Zero or a negative value skips the loop and returns an
        // empty result.
        val quantity = devCreationTemplateParams.quantity ?: 1
        val doorParent = parentDev
        for (i in 0 until quantity) {
          val door = Door()
          door.devConfig.devCreationTemplateType = DevCreationTemplateType.DOOR_ZK_OMNI
          door.address = ""


          val doorNames = devCreationTemplateParams.doorNames
          // Names are taken from doorNames by index. For example, with three doors and two names,
          // the third door gets a name built from the parent's name, a space and the door type
          // string.
          if(doorNames!=null && doorNames.size>i) {
            door.name = doorNames[i]
          } else {
            door.name = DoorNamer.buildDoorName(
                doorParent.name + " ",
                stringFormatter.devTypeToStr(DevType.DOOR))
          }

          // Params are applied after the default name is set, so a name written by applyTo takes
          // its place.
          devCreationTemplateParams.applyTo(door, session)

          // Keep serialNum and externalId in sync when only one of them is set
          if(door.serialNum!=null) {
            if(door.externalId==null) {
              logger.info("Setting externalId to serialNum=${door.serialNum} for ${DoorRef(door)}")
              door.externalId = door.serialNum
            }
          } else if (door.externalId!=null) {
            if(door.serialNum ==null) {
              logger.info("Setting serialNum to externalId=${door.externalId} for ${DoorRef(door)}")
              door.serialNum = door.externalId
            }
          }

          door.enabled = true
          // A devMod from the params is kept, but devPlatform below is always ZK_OMNI.
          if(door.devMod==null) {
            door.devMod = DevMod.DOOR_ZK_OMNI
          }
          door.devPlatform = DevPlatform.ZK_OMNI
          val doorConfig = door.doorConfig
          doorConfig.devActionsDisabled = false
          doorConfig.ignoreParentEmergencyStaticStateLocked = true
          doorConfig.ignoreParentEmergencyStaticStateUnlocked = true
          // Both sides of the link are set, so the parent's children list holds each new door
          // before anything is saved.
          door.physicalParent = doorParent
          doorParent.physicalChildren.add(door)
          door.node = node
          door.account = account

          // Runs once per door, after name, node and account are set.
          UniqueNameHelper.ensureNameUnique_Dev(door, session)

          result.add(door)
        }
      }
      else -> throw IllegalArgumentException("Unknown/unsupported DevCreationTemplateType: ${devCreationTemplateParams.type}")
    }

    return DevCreationTemplateDataResult(result)
  }

  private fun generateData_Controller(
      session: Session,
      node: Node,
      parentDev: Dev,
      account: Account?
  ): DevCreationTemplateDataResult {
    // The license check runs before any controller is built.
    LicenseFacade.verifyDevPlatform(DevPlatform.ZK_OMNI, account)
    return doGenerateData_Controller(session, node, parentDev, account)
  }

  // Internal, so code in this module can build the controller without the license check.
  internal fun doGenerateData_Controller(session: Session, node: Node, parentDev: Dev, account: Account?): DevCreationTemplateDataResult {
    StringFormatter.INSTANCE(language)

    val result = ArrayList<Dev>()

    val namer = DevNamer(session)

    // Exactly one controller is made; quantity and doorNames are not read here.
    val cParent = Controller()
    cParent.devConfig.devCreationTemplateType = devCreationTemplateParams.type

    devCreationTemplateParams.applyTo(cParent, session)

    cParent.enabled = true

    // A simple name is generated only when the params left the name null.
    if (cParent.name == null) {
      namer.setSimpleName(cParent)
    }
    // Set after applyTo, so any devMod from the params is replaced.
    cParent.devMod = DevMod.IO_CONTROLLER_ZK_OMNI_API_PLACEHOLDER
    cParent.devSubType = cParent.devMod.devSubType
    cParent.controllerConfig.devCreationTemplateType = devCreationTemplateParams.type
    cParent.devUse = DevUse.IO_CONTROLLER_SECONDARY
    // The final devSubType is IO_CONTROLLER_INTEGRATION, whatever sub type the devMod carries.
    cParent.devSubType = DevSubType.IO_CONTROLLER_INTEGRATION

    // Only the child-to-parent link is set; unlike the door path, the controller is not added to
    // parentDev.physicalChildren.
    cParent.physicalParent = parentDev
    cParent.node = node
    cParent.account = account

    // When unset, the time zone comes from DbFacade for this controller, with the JVM default zone
    // id passed in, and is then mapped to the form the controller prefers.
    if(cParent.timeZone == null) {
      cParent.timeZone = SpCoreDriverHelper.mapTimeZoneIdToControllerPreferred(
          DbFacade.getTimeZone(cParent, DateTimeZone.getDefault().id))
    }

    // A null value becomes false; an explicit value from the params is kept.
    if(cParent.ignoreDaylightSavings == null) {
      cParent.ignoreDaylightSavings = false
    }
    cParent.controllerConfig.language = language

    cParent.controllerConfig.devInitiatesConnection = false

    UniqueNameHelper.ensureNameUnique_Dev(cParent, session)

    result.add(cParent)
    return DevCreationTemplateDataResult(result)
  }
}
