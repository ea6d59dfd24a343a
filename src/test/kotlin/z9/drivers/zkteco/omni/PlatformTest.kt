/*
 * Checks the ZK Omni device creation templates. The door template is run through a HostConsole
 * against a started host and is also called directly inside a transaction, checking names, serial
 * number, external id, model and account. The controller template is first refused by the running
 * host's licence check, leaving no children. It is then generated directly so the resulting
 * controller's fields can be inspected. Each test uses its own OmniTestHost and reads created
 * devices back by their physical parent.
 */
package z9.drivers.zkteco.omni

import org.hibernate.Session
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import z9.om.Node
import z9.om.api.DevCreationTemplateParams
import z9.om.api.DevCreationTemplateType
import z9.om.dev.Dev
import z9.om.dev.DevMod
import z9.om.dev.DevPlatform
import z9.om.dev.DevSubType
import z9.om.dev.DevUse
import z9.om.dev.types.Controller
import z9.om.dev.types.Door
import z9.platform.DevPlatformMgr
import z9.platform.zkteco.omni.DevCreationTemplateData_ZK_OMNI

class PlatformTest {
    /**
     * Looks up the template class registered for the platform and type, builds it with its
     * no-argument constructor and asks it for fresh parameters. The !! fails the test if no
     * template is registered for that type.
     */
    private fun params(type: DevCreationTemplateType) =
        DevPlatformMgr.get(DevPlatform.ZK_OMNI).templates[type]!!.getDeclaredConstructor().newInstance().createDevCreationTemplateParams(type)

    /**
     * The saved node supplies both the numeric id and the node argument given to the template
     * data.
     */
    private fun node(s: Session) = Node().also { it.name = "node"; s.save(it) }

    /**
     * Children come back ordered by unid, so they can be compared with the unids the console
     * printed.
     */
    private fun OmniTestHost.children(parent: Dev): List<Dev> = tx { s ->
        s.createQuery("from Dev where physicalParent.unid = :p order by unid", Dev::class.java).setParameter("p", parent.unid).list()
    }

    @Test
    fun `the door template creates named ZK Omni doors under the parent`() {
        OmniTestHost().use { host ->
            val parent = host.addController(host.addAccount())
            host.start()
            HostConsole(host).use { console ->
                val unids = console.run("doors ${parent.unid} 2").split(" ").map { it.toInt() }
                val doors = host.children(parent)
                assertEquals(unids, doors.map { it.unid })
                // Both doors are named after the parent, and the second gets a "(2)" suffix.
                assertEquals(listOf("${parent.name} Door", "${parent.name} Door (2)"), doors.map { it.name })
                for (door in doors) {
                    assertTrue(door is Door && door.enabled && !door.doorConfig.devActionsDisabled)
                    assertEquals(listOf(DevPlatform.ZK_OMNI, DevMod.DOOR_ZK_OMNI, parent.account.unid),
                        listOf(door.devPlatform, door.devMod, door.account.unid))
                }
            }
        }
    }

    @Test
    fun `the door template keeps serial number and external id equal and takes given names and model`() {
        OmniTestHost().use { host ->
            val parent = host.addController()
            // Runs the door template's factory in one transaction, with the parent reloaded into
            // that session. It expects exactly one generated device, saves it and returns it as a
            // Door.
            fun create(configure: DevCreationTemplateParams.() -> Unit): Door = host.tx { s ->
                val params = params(DevCreationTemplateType.DOOR_ZK_OMNI).apply(configure)
                val node = node(s)
                DevCreationTemplateData_ZK_OMNI.Factory().createTemplateData(node.unid.toLong(), "en", params, listOf())
                    .generateData(s, node, s.get(Controller::class.java, parent.unid), null).devs.single().also { s.save(it) } as Door
            }
            // Setting only the serial number also fills the external id, and setting only the
            // external id fills the serial number, as the asserts below check.
            val bySerial = create { setSerialNum("SN1"); doorNames = listOf("Front") }
            val byExternalId = create { setExternalId("SN2"); setDevMod(DevMod.DOOR_ZK_OMNI_AC30) }
            assertEquals(listOf("SN1", "SN1", "Front"), listOf(bySerial.serialNum, bySerial.externalId, bySerial.name))
            assertEquals(listOf("SN2", "SN2", DevMod.DOOR_ZK_OMNI_AC30), listOf(byExternalId.serialNum, byExternalId.externalId, byExternalId.devMod))
        }
    }

    @Test
    fun `the controller template is refused by the licence check and behind it creates the placeholder controller`() {
        OmniTestHost().use { host ->
            val parent = host.addController()
            host.start()
            HostConsole(host).use { console ->
                assertEquals("error: No license for device platform ZK_OMNI", console.run("controller ${parent.unid}"))
            }
            // The refused console command left nothing under the parent.
            assertEquals(emptyList<Dev>(), host.children(parent))
            val controller = host.tx { s ->
                val node = node(s)
                // Calling doGenerateData_Controller directly does not go through the console
                // command, where the licence check refused it above.
                DevCreationTemplateData_ZK_OMNI(node.unid.toLong(), "en", params(DevCreationTemplateType.IO_CONTROLLER_ZK_OMNI_API_PLACEHOLDER), listOf())
                    .doGenerateData_Controller(s, node, s.get(Controller::class.java, parent.unid), null).devs.single() as Controller
            }
            assertEquals(listOf(DevMod.IO_CONTROLLER_ZK_OMNI_API_PLACEHOLDER, DevSubType.IO_CONTROLLER_INTEGRATION, DevUse.IO_CONTROLLER_SECONDARY, parent.unid, true, false),
                listOf(controller.devMod, controller.devSubType, controller.devUse, controller.physicalParent.unid, controller.enabled, controller.ignoreDaylightSavings))
            assertNotNull(controller.timeZone)
            assertEquals("Controller 1", controller.name)
        }
    }
}
