package z9.drivers.zkteco.omni

import io.javalin.http.Context
import java.util.Date
import org.hibernate.Session
import z9.db.DbFacade
import z9.db.commondata.CommonCredTemplates
import z9.drivers.DriverBase
import z9.drivers.sync.SyncUpdateSpec
import z9.drivers.zkteco.omni.om.records.RecordDeserializer
import z9.drivers.zkteco.omni.om.records.TemplateV10
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.om.cred.Cred
import z9.om.cred.CredTemplate
import z9.om.cred.bio.BioFormat
import z9.om.cred.bio.BioSample
import z9.om.cred.bio.BioSampleData
import z9.om.cred.bio.BioSampleSource
import z9.om.cred.bio.BioTechnology
import z9.om.cred.priv.CredPrivBinding
import z9.om.credholder.CredHolder
import z9.om.dev.types.Door

@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
class ZkOmniDriver : DriverBase() {
    private val recordDeserializer = RecordDeserializer()

    companion object {
        private var MULTI_CARD_USER_MODE_ENABLED = true
    }

    private fun doHandlePostTableRequest_TableData(ctx: Context, dbSession: Session, door: Door, doorState: DoorState, logPrefix: String, dataTableName: String) {

        logger.info("${logPrefix}doHandlePostTableRequest_TableData dataTableName=${dataTableName}")

        when (dataTableName) {
            "biodata" -> {
                doHandlePostTableRequest_BioData(ctx, dbSession, door, doorState, logPrefix)
                return
            }
            "biophoto" -> {
                doHandlePostTableRequest_BioPhoto(ctx, dbSession, door, doorState, logPrefix)
                return
            }
            "templatev10" -> {
                doHandlePostTableRequest_TemplateV10(ctx, dbSession, door, doorState, logPrefix)
                return
            }
        }

        val bodyStr = ctx.body()

        val bodyLines = bodyStr.split("\r?\n".toRegex())

        logger.info("${logPrefix}doHandlePostTableRequest_TableData: ${bodyStr}")
        bodyLines.forEach {
            logger.info(" ${it}")
        }

        ctx.status(200).result("OK")
    }

    /**
     * Look up the Cred that should receive bio data for a given PIN.
     *
     * In Multi-Cred Mode (MULTI_CARD_USER_MODE_ENABLED), the pin is a CredHolder unid.
     * We find the CredHolder, then select the Cred with the lowest unid from it
     * (restricted to the door's account if one is set).
     *
     * In Single-Cred Mode, the pin is a Cred unid.
     *
     * @return The Cred to attach bio data to, or null if not found.
     */
    private fun lookupCredForBioPin(dbSession: Session, pin: Int, doorState: DoorState, logPrefix: String, handlerName: String): Cred? {
        if (MULTI_CARD_USER_MODE_ENABLED) {
            val credHolder = dbSession.get(CredHolder::class.java, pin) ?: run {
                logger.warn("${logPrefix}${handlerName}: no CredHolder found for pin=${pin} (multi-card mode), skipping")
                return null
            }

            if (doorState.accountRef != null && credHolder.account?.unid != doorState.accountRef?.unid) {
                logger.warn("${logPrefix}${handlerName}: CredHolder ${credHolder.unid} account mismatch, skipping")
                return null
            }

            val cred = credHolder.creds.filter { c ->
                doorState.accountRef == null || c.account?.unid == doorState.accountRef?.unid
            }.minByOrNull { c -> c.unid }

            if (cred == null) {
                logger.warn("${logPrefix}${handlerName}: CredHolder ${credHolder.unid} has no Creds to attach bio to, skipping")
                return null
            }

            return cred
        } else {
            val cred = dbSession.get(Cred::class.java, pin) ?: run {
                logger.warn("${logPrefix}${handlerName}: no Cred found for pin=${pin}, skipping")
                return null
            }

            if (doorState.accountRef != null && cred.account?.unid != doorState.accountRef?.unid) {
                logger.warn("${logPrefix}${handlerName}: Cred ${cred.unid} account mismatch, skipping")
                return null
            }

            return cred
        }
    }

    /**
     * Find an existing bio Cred on the CredHolder that matches the template format,
     * or create a new one (copying privileges from the source card Cred).
     *
     * A CredHolder with Multiple-Cards mode may have several Creds.  The Cred's
     * CredTemplate.tag is the authoritative indicator of what the Cred contains.
     * Template tags follow the convention "BIO_<FORMAT>" where <FORMAT> is the
     * BioFormat key, e.g. "BIO_FINGERPRINT_ZK_ACCESS".  This tag identifies both
     * the Cred's role (biometric) and the sensor format, so it distinguishes
     * formats even when they are all BioTechnology.FINGERPRINT.
     *
     * Lookup strategy:
     *   1. Walk the CredHolder's existing Creds looking for one whose
     *      credTemplate.tag equals the expected BIO_<FORMAT> tag.
     *   2. If no matching Cred exists, look up (or create) the CredTemplate with
     *      that tag (scoped to the source card Cred's account).
     *   3. Create a new Cred using that CredTemplate, copy the privBindings from
     *      the source card Cred, and attach it to the CredHolder's creds.
     *
     * @param sourceCardCred The Cred from which the PIN/card was first learned.
     * @param templateFormat The BioFormat for the template data (e.g. FINGERPRINT_ZK_ACCESS).
     * @param photoFormat    The BioFormat for photo data, used when
     *                       seeding a new CredTemplate via CommonCredTemplates.BIO().
     */
    private fun findOrCreateBioCred(dbSession: Session, credHolder: CredHolder, sourceCardCred: Cred, templateFormat: BioFormat, photoFormat: BioFormat, logPrefix: String): Cred {
        val expectedTemplateTag = "BIO_${templateFormat}"

        // Step 1: Walk existing Creds on the CredHolder looking for one whose
        // CredTemplate has the expected BIO_<FORMAT> tag.
        val existingBioCred = credHolder.creds.firstOrNull { cred ->
            cred.credTemplate?.tag == expectedTemplateTag
        }

        if (existingBioCred != null) {
            return existingBioCred
        }

        // Step 2: Find or create the CredTemplate for this bio format on the
        // source card Cred's account.
        val account = sourceCardCred.account
        var credTemplate = if (account != null) {
            DbFacade.findByTagAndAccount(dbSession, CredTemplate::class.java, expectedTemplateTag, account.unid) as CredTemplate?
        } else {
            DbFacade.findByTag(dbSession, CredTemplate::class.java, expectedTemplateTag) as CredTemplate?
        }

        if (credTemplate == null) {
            logger.info("${logPrefix}findOrCreateBioCred: creating ${expectedTemplateTag} CredTemplate for account=${account?.unid} (lazy-seed)")
            credTemplate = CommonCredTemplates.BIO(templateFormat, photoFormat)
            credTemplate.account = account
            dbSession.save(credTemplate)
            dbSession.flush()
        }

        // Step 3: Create a new bio Cred linked to the CredHolder.
        logger.info("${logPrefix}findOrCreateBioCred: creating new bio Cred for credHolder=${credHolder.unid} template=${expectedTemplateTag}")
        val bioCred = Cred().apply {
            this.credHolder = credHolder
            this.account = account
            this.credTemplate = credTemplate
            this.enabled = true
            this.autoSetName = true // Let the name be auto-generated
        }

        // Copy privBindings from the source card Cred so the bio Cred inherits
        // the same privileges.
        for (cardBinding in sourceCardCred.privBindings) {
            val bioBinding = CredPrivBinding().apply {
                this.cred = bioCred
                this.priv = cardBinding.priv
                this.effective = cardBinding.effective
                this.expires = cardBinding.expires
            }
            bioCred.privBindings.add(bioBinding)
        }

        logger.info("${logPrefix}findOrCreateBioCred: copied ${sourceCardCred.privBindings.size} privBindings from source card Cred ${sourceCardCred.unid}")

        credHolder.creds.add(bioCred)
        dbSession.save(bioCred)
        dbSession.flush()

        return bioCred
    }

    /**
     * Handles posted templatev10 rows: each fingerprint template is stored as a
     * BioSample on the Cred matching its pin.
     */
    private fun doHandlePostTableRequest_TemplateV10(ctx: Context, dbSession: Session, door: Door, doorState: DoorState, logPrefix: String) {
        logger.info("${logPrefix}doHandlePostTableRequest_TemplateV10")

        DbFacade.beginTransactionIfNotActive(dbSession)

        val bodyStr = ctx.body()
        val lines = bodyStr.split("\r?\n".toRegex()).filter { it.isNotBlank() }

        var processedCount = 0

        for (line in lines) {
            try {
                val recordString = if (line.startsWith("templatev10 ", ignoreCase = true)) {
                    line.substring("templatev10 ".length) // Skip both the prefix and the space (12 characters)
                } else if (line.startsWith("templatev10\t", ignoreCase = true)) {
                    line.substring("templatev10\t".length) // Skip both the tab and the prefix (12 characters)
                } else {
                    line
                }

                val templateV10 = recordDeserializer.deserialize(recordString, TemplateV10::class)
                logger.info("${logPrefix}doHandlePostTableRequest_TemplateV10: parsed template pin=${templateV10.pin} fingerId=${templateV10.fingerId} size=${templateV10.size}")

                if (templateV10.pin == null) {
                    logger.warn("${logPrefix}doHandlePostTableRequest_TemplateV10: template has no pin, skipping")
                    continue
                }

                if (templateV10.template == null) {
                    logger.warn("${logPrefix}doHandlePostTableRequest_TemplateV10: template has no template data, skipping")
                    continue
                }

                // Look up the Cred for this pin
                val cred = lookupCredForBioPin(dbSession, templateV10.pin!!, doorState, logPrefix, "doHandlePostTableRequest_TemplateV10") ?: continue

                // Map fingerId to BioAspect
                val fingerId = templateV10.actualFingerId
                if (fingerId == null) {
                    logger.warn("${logPrefix}doHandlePostTableRequest_TemplateV10: template has no fingerId, skipping")
                    continue
                }

                val bioAspect = BioAspectMapping.fingerIdToAspect(fingerId)
                if (bioAspect == null) {
                    logger.warn("${logPrefix}doHandlePostTableRequest_TemplateV10: unknown fingerId=${fingerId}, skipping")
                    continue
                }

                // Check for existing BioSample with the same cred, aspect and format — update in place if found
                val existingBioSample = cred.bioSamples.find { it.aspect == bioAspect && it.format == BioFormat.FINGERPRINT_ZK_ACCESS }

                val isNewBioSample = existingBioSample == null
                val bioSample = if (existingBioSample == null) {
                    logger.info("${logPrefix}doHandlePostTableRequest_TemplateV10: creating new BioSample for cred=${cred.unid} aspect=${bioAspect}")
                    BioSample().apply {
                        this.cred = cred
                    }
                } else {
                    logger.info("${logPrefix}doHandlePostTableRequest_TemplateV10: updating existing BioSample unid=${existingBioSample.unid} for cred=${cred.unid} aspect=${bioAspect}")
                    existingBioSample
                }

                bioSample.num = 0
                bioSample.enabled = templateV10.valid == null || templateV10.valid != 0
                bioSample.technology = BioTechnology.FINGERPRINT
                bioSample.aspect = bioAspect
                bioSample.format = BioFormat.FINGERPRINT_ZK_ACCESS
                bioSample.duress = templateV10.isDuress
                bioSample.enrolled = Date()
                bioSample.enrolledBy = "ZK Omni ${door.name ?: door.unid}"
                bioSample.source = BioSampleSource.UNSPECIFIED
                bioSample.formatVersionMajor = 10
                bioSample.formatVersionMinor = 0

                // Only add to cred.bioSamples collection if this is a new BioSample
                // (to avoid duplicate entries)
                if (isNewBioSample) {
                    cred.bioSamples.add(bioSample)
                    dbSession.save(bioSample) // Save to get a unid before BioSampleData references it
                    dbSession.flush()
                }

                // Reuse existing BioSampleData if it exists, otherwise create a new one
                val bioSampleData = bioSample.data ?: BioSampleData(bioSample)
                bioSampleData.bytesBase64 = templateV10.template
                bioSampleData.bytesLen = bioSampleData.bytes?.size
                bioSampleData.account = cred.account

                bioSample.data = bioSampleData

                dbSession.saveOrUpdate(bioSample) // This will update if bioSample already has a unid, or save if not yet saved
                dbSession.flush()

                // Populate SyncState so this BioSampleData isn't re-enqueued for upload.
                // Data received from the reader is already on the device — no need to push it back.
                val sourceRemoteTag = buildBioSampleDataRemoteTag(bioSampleData)
                if (sourceRemoteTag != null) {
                    val updateSpec = SyncUpdateSpec.buildUpdate(bioSampleData, sourceRemoteTag, null)
                    doorState.syncStateTracker.execute(dbSession, updateSpec)
                    logger.info("${logPrefix}doHandlePostTableRequest_TemplateV10: marked BioSampleData as synced with remoteTag=${sourceRemoteTag}")
                }

                processedCount++
                logger.info("${logPrefix}doHandlePostTableRequest_TemplateV10: saved BioSample unid=${bioSample.unid} for cred=${cred.unid}")

            } catch (ex: Exception) {
                logger.warn("${logPrefix}doHandlePostTableRequest_TemplateV10: failed to process record: $ex", ex)
            }
        }

        val result = "templatev10=$processedCount"
        logger.info("${logPrefix}doHandlePostTableRequest_TemplateV10: $result")
        ctx.status(200).result(result)
    }
}
