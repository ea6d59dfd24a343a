package z9.drivers.zkteco.omni

import java.util.LinkedHashMap
import org.hibernate.Session
import z9.db.DbFacade
import z9.drivers.DriverBase
import z9.drivers.apisync.ApiSyncTaskElement
import z9.drivers.sync.SyncStateTracker
import z9.drivers.sync.SyncUpdateSpec
import z9.drivers.zkteco.omni.om.records.MulCardUser
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.om.cred.Cred
import z9.om.cred.bio.BioSampleData
import z9.om.credholder.CredHolder
import z9.om.dev.DevPlatform
import z9.om.sync.SyncDestinationType
import z9.om.sync.SyncObjType
import z9.om.sync.SyncStateElement

@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
class ZkOmniDriver : DriverBase() {
    companion object {
        private val syncStateTrackerDevPlatform = DevPlatform.ZK_OMNI

        private var MULTI_CARD_USER_MODE_ENABLED: Boolean = true
    }

    private fun addCredRevocation(
        doorState: DoorState,
        session: Session,
        element: SyncStateElement,
        pojoClass: Class<Any>,
        cred: Cred?,
        spec: SyncUpdateSpec,
        revokedPinsThisBatch: MutableSet<Int>,
        taskElements: MutableList<ApiSyncTaskElement>
    ) {
        if (element.unid == null) return
        val unsynced = element.remoteTag == "REVOKED"
        val revocation = if (unsynced) null else buildCredRevocation(doorState, session, element, cred)
        if (revocation == null ||
            (!revocation.perCardOnly && !revokedPinsThisBatch.add(revocation.pin))
        ) {
            if (revocation == null && !unsynced) {
                logger.warn("${doorState.logPrefix}addCredRevocation: cannot tell which device user credential ${element.objUnid} was pushed as (remoteTag=${element.remoteTag}); a door resync reconciles the device user table")
            }
            DbFacade.beginTransactionIfNotActive(session)
            doorState.syncStateTracker.execute(session, spec)
            return
        }

        if (revocation.cardStillCarriedBy != null) {
            // Another valid credential of the same credential holder carries the same
            // card number and still opens this door, so the card stays on the device.
            logger.info("${doorState.logPrefix}addCredRevocation: credential ${element.objUnid} no longer opens this door, but card ${revocation.cardNoHex} of device user ${revocation.pin} is also carried by credential ${revocation.cardStillCarriedBy}, which does; leaving the card as it is")
            DbFacade.beginTransactionIfNotActive(session)
            doorState.syncStateTracker.execute(session, spec)
            return
        }

        if (revocation.perCardOnly)
            logger.info("${doorState.logPrefix}addCredRevocation: credential ${element.objUnid} no longer opens this door; marking card ${revocation.cardNoHex} of device user ${revocation.pin} lost")
        else
            logger.info("${doorState.logPrefix}addCredRevocation: credential ${element.objUnid} no longer opens this door; deleting device user ${revocation.pin} and ${revocation.bioElements.size} biometric(s)")
        val taskElement = ApiSyncTaskElement(element, SyncObjType.CRED, pojoClass, element.objUnid, cred, spec)
        taskElement.apiDelete = revocation
        taskElements.add(taskElement)
    }

    /** Works out what revoking [element] entails: which device user to delete, together
     * with which device biometrics, or -- when another credential of the same credential
     * holder still opens the door -- which card of the device user to mark lost.
     * @return null, when that cannot be told; such an element is consumed without a
     * device action. */
    private fun buildCredRevocation(
        doorState: DoorState,
        session: Session,
        element: SyncStateElement,
        cred: Cred?
    ): CredRevocation? {
        if (!MULTI_CARD_USER_MODE_ENABLED) {
            val pin = element.objUnid!!
            return CredRevocation(
                pin, cardNoHex = null, perCardOnly = false,
                bioElements = bioElementsForPin(doorState, session, pin)
            )
        }

        val tagged = parseMulCardCredRemoteTag(element.remoteTag)
        val holderUnid = tagged?.first ?: cred?.credHolder?.unid ?: return null
        val cardNoHex = tagged?.second ?: cred?.cardPin?.credNum?.toString(16)
        val credHolder = session.get(CredHolder::class.java, holderUnid)
        val holderKeepsAccess = credHolder != null && credHolder.creds.any {
            it.unid != element.objUnid && credOpensDoor(doorState, it)
        }
        if (!holderKeepsAccess)
            return CredRevocation(
                holderUnid, cardNoHex = null, perCardOnly = false,
                bioElements = bioElementsForPin(doorState, session, holderUnid)
            )

        cardNoHex ?: return null
        // .. but another credential of the holder still opens the door; if it carries
        // the same number, the same card keeps getting in -- revoking the number is
        // wrong
        val otherCardHolder = credHolder!!.creds.firstOrNull {
            it.unid != element.objUnid
                    && it.cardPin?.credNum?.toString(16).equals(cardNoHex, ignoreCase = true)
                    && doorState.domain2ZkOmni.getCredValidity(it)
                    && credOpensDoor(doorState, it)
        }
        return CredRevocation(holderUnid, cardNoHex, perCardOnly = true, bioElements = emptyList(),
            cardStillCarriedBy = otherCardHolder?.unid)
    }

    /** Turns a [CredRevocation] into device commands and records their
     * [SyncUpdateSpec]s by command id in [DoorState.syncUpdateSpecsByCommandId].  */
    private fun addCredRevocationCommands(
        doorState: DoorState,
        commandBuilder: CommandBuilder,
        revocation: CredRevocation,
        credSpec: SyncUpdateSpec
    ) {
        val commandIdsToSpecs = LinkedHashMap<String, SyncUpdateSpec>()
        if (revocation.perCardOnly) {
            val cmd = commandBuilder.update(
                MulCardUser(revocation.pin, revocation.cardNoHex!!, 1, 1, null, null, null)
            )
            commandIdsToSpecs[cmd.commandId] = credSpec
        } else {
            val bioDeletes = revocation.bioElements.mapNotNull { elem ->
                PinRevocation.bioDeleteForRemoteTag(bioRemoteTagOf(elem))
                    ?.let { elem to it }
            }
            val cmds = PinRevocation.deleteUser(
                commandBuilder, revocation.pin, MULTI_CARD_USER_MODE_ENABLED,
                bioDeletes.map { it.second }
            )
            // the command at index i + 1 is taken as the one of biometric i; the others carry the credential's spec
            cmds.forEachIndexed { index, cmd ->
                val bioIndex = index - 1
                commandIdsToSpecs[cmd.commandId] =
                    if (bioIndex in bioDeletes.indices)
                        SyncUpdateSpec.buildDelete(BioSampleData::class.java, bioDeletes[bioIndex].first.objUnid)
                    else credSpec
            }
        }
        synchronized(doorState.syncUpdateSpecsByCommandId) {
            doorState.syncUpdateSpecsByCommandId.putAll(commandIdsToSpecs)
        }
    }

    /** @return true when [cred] passes the door's filters, its card number (if any) fits
     * in 64 bits, and it grants access to the door.  */
    private fun credOpensDoor(ds: DoorState, cred: Cred): Boolean {
        if (!ds.syncStateTracker.passesFilters(cred) || skipDueToFilter(ds, cred)) return false
        if ((cred.cardPin?.credNum?.bitLength() ?: 0) > 64) return false // card numbers wider than 64 bits never open the door
        return ds.domain2ZkOmni.grantsDoorAccess(cred)
    }

    /** Without multi-card user mode, the device user is the credential; with it, it is the
     * credential holder, which opens the door when at least one of its credentials does.  */
    private fun deviceUserOpensDoor(doorState: DoorState, cred: Cred): Boolean {
        if (!MULTI_CARD_USER_MODE_ENABLED) return credOpensDoor(doorState, cred)
        val credHolder = cred.credHolder ?: return false
        return credHolder.creds.any { credOpensDoor(doorState, it) }
    }

    private fun deviceUserAuthorized(doorState: DoorState, session: Session, pin: Int): Boolean {
        return if (MULTI_CARD_USER_MODE_ENABLED) {
            val credHolder = session.get(CredHolder::class.java, pin) ?: return false
            credHolder.creds.any { credOpensDoor(doorState, it) }
        } else {
            val cred = session.get(Cred::class.java, pin) ?: return false
            credOpensDoor(doorState, cred)
        }
    }

    /** Device biometric sync state elements whose remote tag names [pin] as their device user.  */
    private fun bioElementsForPin(
        doorState: DoorState,
        session: Session,
        pin: Int
    ): List<SyncStateElement> =
        doorState.syncStateTracker.getSyncStateElements_AllForType(session, SyncObjType.BIO_SAMPLE_DATA).filter {
            PinRevocation.pinOfBioRemoteTag(bioRemoteTagOf(it)) == pin
        }

    /** the remote tag of a biometric sync state element, falling back to its remote extra  */
    private fun bioRemoteTagOf(element: SyncStateElement): String? =
        element.remoteTag ?: element.remoteExtra

    /** Opens [DoorState.pushedPinsTracker] on first use.  */
    private fun pushedPinsTracker(doorState: DoorState, session: Session): SyncStateTracker =
        doorState.pushedPinsTracker ?: run {
            val tracker = SyncStateTracker(SyncDestinationType.DEV, "serialNumber:" + doorState.doorRef.externalId, doorState.accountUnid, syncStateTrackerDevPlatform, doorState.logPrefix)
            tracker.open(session)
            doorState.pushedPinsTracker = tracker
            tracker
        }

    /** sync state element type of the device user PIN being tracked: [SyncObjType.CRED_HOLDER]
     * in multi-card user mode, otherwise [SyncObjType.CRED]  */
    private fun devicePinObjType() =
        if (MULTI_CARD_USER_MODE_ENABLED) SyncObjType.CRED_HOLDER else SyncObjType.CRED

    /** Records that [pin] was pushed to the device of [doorState], unless recorded earlier.  */
    private fun recordPushedPin(doorState: DoorState, session: Session, pin: Int) {
        val tracker = pushedPinsTracker(doorState, session)
        if (tracker.getPrimarySyncStateElement(session, devicePinObjType(), pin) != null) return
        DbFacade.beginTransactionIfNotActive(session)
        tracker.execute(session, SyncUpdateSpec.buildUpdate(devicePinObjType(), pin, null, 0, null, null))
    }


    /** @return true, logging why, when the biometric's credential is disabled or expired,
     * or its device user has no access to the door  */
    private fun skipBioWithoutDeviceAccess(doorState: DoorState, pojo: Any?): Boolean {
        if (pojo !is BioSampleData) return false
        val cred = pojo.sample?.cred ?: return false
        if (doorState.domain2ZkOmni.getCredValidity(cred) && deviceUserOpensDoor(doorState, cred)) return false
        if (logger.isDebugEnabled) logger.debug("${doorState.logPrefix}skipBioWithoutDeviceAccess: BioSampleData ${pojo.unid}: its credential is disabled or expired, or its device user has no access to this door")
        return true
    }
}
