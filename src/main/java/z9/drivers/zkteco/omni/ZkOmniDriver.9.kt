package z9.drivers.zkteco.omni

import io.javalin.http.Context
import java.util.Date
import org.hibernate.Session
import z9.db.DbFacade
import z9.drivers.DriverBase
import z9.drivers.sync.SyncUpdateSpec
import z9.drivers.zkteco.omni.om.CommaSeparatedFormDataDeserializer
import z9.drivers.zkteco.omni.om.records.BioData
import z9.drivers.zkteco.omni.om.records.RecordDeserializer
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.om.IntUnique
import z9.om.cred.bio.BioAspect
import z9.om.cred.bio.BioFormat
import z9.om.cred.bio.BioSample
import z9.om.cred.bio.BioSampleData
import z9.om.cred.bio.BioSampleSource
import z9.om.cred.bio.BioTechnology
import z9.om.dev.types.Door

@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
class ZkOmniDriver : DriverBase() {

    companion object {

        private var MULTI_CARD_USER_MODE_ENABLED = true

        private var VL_BIO_PUSH_MODE = VlBioPushMode.BIOPHOTO_ONLY

    }

    enum class VlBioPushMode {
        BIOPHOTO_ONLY,
        BIODATA_ONLY
    }

    private val recordDeserializer = RecordDeserializer()

    private fun doHandlePostTableRequest_BioData(
        ctx: Context,
        session: Session,
        door: Door,
        doorState: DoorState,
        logPrefix: String
    ) {

        logger.info("${logPrefix}doHandlePostTableRequest_BioData")

        DbFacade.beginTransactionIfNotActive(session)

        val body = ctx.body()

        // Split on any EOL and filter blank lines so multi-record batches
        // deserialize one-per-iteration.
        val lines = body.split(Regex("""\r?\n""")).filter { it.isNotBlank() }

        var processedCount = 0

        for (line in lines) {
            val recordLine = when {
                line.startsWith("biodata ", ignoreCase = true) -> line.substring("biodata ".length)
                line.startsWith("biodata\t", ignoreCase = true) -> line.substring("biodata\t".length)
                else -> line
            }

            try {
                val bioData = recordDeserializer.deserialize(recordLine, BioData::class)
                logger.info("${logPrefix}doHandlePostTableRequest_BioData: parsed $bioData")

                if (bioData.pin == null) {
                    logger.warn("${logPrefix}doHandlePostTableRequest_BioData: biodata has no pin, skipping")
                    continue
                }

                if (bioData.tmp == null) {
                    logger.warn("${logPrefix}doHandlePostTableRequest_BioData: biodata has no template bytes, skipping")
                    continue
                }

                // Resolve BioTechnology / BioFormat / BioAspect from BioData.type.
                // Only PALM and FACE are supported today; other types are logged and skipped.
                val (technology, format, aspect) = when (bioData.type) {
                    10 -> Triple(BioTechnology.PALM, BioFormat.PALM_ZK_ACCESS, BioAspect.PALM_RIGHT)
                    9, 0 -> Triple(BioTechnology.FACE, BioFormat.FACE_ZK_ACCESS, BioAspect.FACE_PRIMARY)
                    else -> {
                        logger.warn("${logPrefix}doHandlePostTableRequest_BioData: no template BioFormat for biodata type=${bioData.type}, skipping (only PALM/FACE templates supported today)")
                        continue
                    }
                }

                if (VL_BIO_PUSH_MODE == VlBioPushMode.BIOPHOTO_ONLY) {
                    logger.info("${logPrefix}doHandlePostTableRequest_BioData: skipping VL $format biodata inbound (VL_BIO_PUSH_MODE=BIOPHOTO_ONLY)")
                    ++processedCount
                    continue
                }
                val pin = bioData.pin as Int

                // Look up Cred by pin.
                val cred = lookupCredForBioPin(session, pin, doorState, logPrefix, "doHandlePostTableRequest_BioData") ?: continue

                val destCred = when (format) {
                    BioFormat.FACE_ZK_ACCESS -> {
                        if (MULTI_CARD_USER_MODE_ENABLED) {
                            cred.credHolder?.let { credHolder ->
                                findOrCreateBioCred(session, credHolder, cred, BioFormat.FACE_ZK_ACCESS, BioFormat.FACE_JPEG, logPrefix) ?: cred
                            } ?: cred
                        } else {
                            cred
                        }
                    }
                    BioFormat.PALM_ZK_ACCESS -> {
                        if (MULTI_CARD_USER_MODE_ENABLED) {
                            cred.credHolder?.let { credHolder ->
                                findOrCreateBioCred(session, credHolder, cred, BioFormat.PALM_ZK_ACCESS, BioFormat.PALM_JPEG, logPrefix) ?: cred
                            } ?: cred
                        } else {
                            cred
                        }
                    }
                    else -> cred
                }

                // Find-or-create BioSample on the destination Cred by (aspect, format).
                val existing = destCred.bioSamples.firstOrNull { it.aspect == aspect && it.format == format }
                val bioSample: BioSample
                val isNew: Boolean
                if (existing != null) {
                    logger.info("${logPrefix}doHandlePostTableRequest_BioData: updating existing BioSample unid=${existing.unid} for cred=${destCred.unid} format=$format")
                    bioSample = existing
                    isNew = false
                } else {
                    logger.info("${logPrefix}doHandlePostTableRequest_BioData: creating new BioSample for cred=${destCred.unid} format=$format")
                    bioSample = BioSample()
                    bioSample.cred = destCred
                    isNew = true
                }

                // Populate metadata.
                bioSample.num = bioData.index ?: 0
                bioSample.enabled = bioData.valid == null || bioData.valid != 0
                bioSample.technology = technology
                bioSample.aspect = aspect
                bioSample.format = format
                bioSample.duress = (bioData.duress ?: 0) != 0
                bioSample.enrolled = Date()
                bioSample.enrolledBy = "ZK Omni ${door.name ?: door.unid}"
                bioSample.source = BioSampleSource.UNSPECIFIED
                bioSample.formatVersionMajor = bioData.majorVer
                bioSample.formatVersionMinor = bioData.minorVer

                if (isNew) {
                    destCred.bioSamples.add(bioSample)
                    session.save(bioSample)
                    session.flush()
                }

                // BioSampleData carries the template bytes.
                val bioSampleData = bioSample.data ?: BioSampleData(bioSample)
                bioSampleData.bytesBase64 = bioData.tmp
                bioSampleData.bytesLen = bioSampleData.getBytes()?.size
                bioSampleData.account = destCred.account
                bioSample.data = bioSampleData

                session.saveOrUpdate(bioSample)
                session.flush()

                // Plan a sync-update with the canonical remoteTag so the inbound
                // BioSampleData is marked as synced.
                val remoteTag = buildBioSampleDataRemoteTag(bioSampleData)
                if (remoteTag != null) {
                    val syncUpdateSpec = SyncUpdateSpec.buildUpdate(
                        bioSampleData as IntUnique,
                        remoteTag,
                        null
                    )
                    doorState.syncStateTracker.execute(session, syncUpdateSpec)
                    logger.info("${logPrefix}doHandlePostTableRequest_BioData: marked BioSampleData as synced with remoteTag=$remoteTag")
                }

                ++processedCount

                logger.info("${logPrefix}doHandlePostTableRequest_BioData: saved BioSample unid=${bioSample.unid} for cred=${destCred.unid}")
            } catch (e: Exception) {
                logger.warn("${logPrefix}doHandlePostTableRequest_BioData: failed to process record: $e", e)
            }
        }

        val result = "biodata=$processedCount"
        logger.info("${logPrefix}doHandlePostTableRequest_BioData: $result")
        ctx.status(200).result(result)
    }

    private fun doHandlePostTableRequest_Options(
        ctx: Context,
        session: Session,
        door: Door,
        doorState: DoorState,
        logPrefix: String
    ) {

        logger.info("${logPrefix}doHandlePostTableRequest_Options")

        val body = ctx.body()
        logger.info("${logPrefix}doHandlePostTableRequest_Options: $body")

        val deserializer = CommaSeparatedFormDataDeserializer()

        val properties = try {
            deserializer.deserialize(ctx.body())
        } catch (e: Exception) {
            logger.warn("${logPrefix}doHandlePostTableRequest_Options: Unable to deserialize form data: $e", e)
            ctx
                .status(400)
                .result("registry=error\nError=Unable to deserialize form data")
            return
        }

        val result = "OK"
        logger.info("${logPrefix}doHandlePostTableRequest_Options: $result")
        ctx.status(200).result(result)
    }

    private fun doHandleGetPing(
        ctx: Context,
        session: Session,
        door: Door,
        doorState: DoorState,
        logPrefix: String
    ) {

        if (logger.isDebugEnabled) {
            logger.debug("${logPrefix}doHandleGetPing")
        }

        //Capture last ping time-stamp
        doorState.lastPing = System.currentTimeMillis()


        val result = "OK"
        if (logger.isDebugEnabled) {
            logger.debug("${logPrefix}doHandleGetPing: $result")
        }
        ctx.status(200).result(result)
    }
}
