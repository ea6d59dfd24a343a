package z9.drivers.zkteco.omni

import io.javalin.http.Context
import java.util.Date
import org.hibernate.Session
import z9.db.DbFacade
import z9.drivers.DriverBase
import z9.drivers.sync.SyncUpdateSpec
import z9.drivers.zkteco.omni.om.records.BioPhoto
import z9.drivers.zkteco.omni.om.records.RecordDeserializer
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.om.IntUnique
import z9.om.cred.Cred
import z9.om.cred.bio.BioAspect
import z9.om.cred.bio.BioFormat
import z9.om.cred.bio.BioSample
import z9.om.cred.bio.BioSampleData
import z9.om.cred.bio.BioSampleSource
import z9.om.cred.bio.BioTechnology
import z9.om.credholder.CredHolder
import z9.om.dev.types.Door

@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
class ZkOmniDriver : DriverBase() {

	companion object {

		/**
		 * Feature flag for multi-card user mode.
		 *
		 * When enabled, inbound face and palm biophotos are stored on a separate bio cred
		 * of the cred holder.
		 *
		 * When disabled, all biometric samples are stored directly on the cred found for the PIN.
		 */
		private var MULTI_CARD_USER_MODE_ENABLED = true

		private var VL_BIO_PUSH_MODE = VlBioPushMode.BIOPHOTO_ONLY

	}

	enum class VlBioPushMode {
		BIOPHOTO_ONLY,
		BIODATA_ONLY
	}

	private val recordDeserializer = RecordDeserializer()

	private fun doHandlePostTableRequest_BioPhoto(
		ctx: Context,
		session: Session,
		door: Door,
		doorState: DoorState,
		logPrefix: String
	) {
		logger.info("${logPrefix}doHandlePostTableRequest_BioPhoto")

		DbFacade.beginTransactionIfNotActive(session)

		val body = ctx.body()
		val lines = body.split(Regex("\r?\n"))
			.filter { it.isNotBlank() }

		var processedCount = 0

		for (line in lines) {
			// Strip "biophoto " or "biophoto\t" prefix if present
			val recordLine = when {
				line.startsWith("biophoto ", ignoreCase = true) -> line.substring(9)
				line.startsWith("biophoto\t", ignoreCase = true) -> line.substring(9)
				else -> line
			}

			try {
				val bioPhoto = recordDeserializer.deserialize(recordLine, BioPhoto::class)
				logger.info("${logPrefix}doHandlePostTableRequest_BioPhoto: parsed biophoto pin=${bioPhoto.pin} type=${bioPhoto.type} size=${bioPhoto.size}")

				if (bioPhoto.pin == null) {
					logger.warn("${logPrefix}doHandlePostTableRequest_BioPhoto: biophoto has no pin, skipping")
					continue
				}
				if (bioPhoto.content == null) {
					logger.warn("${logPrefix}doHandlePostTableRequest_BioPhoto: biophoto has no content, skipping")
					continue
				}

				val (technology, format, aspect) = when (bioPhoto.type) {
					0, 9 -> Triple(BioTechnology.FACE, BioFormat.FACE_JPEG, BioAspect.FACE_PRIMARY)
					2 -> Triple(BioTechnology.FACE_NEAR_INFRARED, BioFormat.FACE_ZK_ACCESS_NIR, BioAspect.FACE_PRIMARY)
					3 -> Triple(BioTechnology.VOICE, BioFormat.VOICE_ZK_ACCESS, BioAspect.VOICE_PRIMARY)
					4 -> Triple(BioTechnology.IRIS, BioFormat.IRIS_ZK_ACCESS, BioAspect.IRIS_RIGHT)
					5 -> Triple(BioTechnology.RETINA, BioFormat.RETINA_ZK_ACCESS, BioAspect.RETINA_RIGHT)
					6 -> Triple(BioTechnology.PALM_PRINT, BioFormat.PALM_JPEG, BioAspect.PALM_RIGHT)
					8 -> Triple(BioTechnology.PALM_VEIN, BioFormat.PALM_JPEG, BioAspect.PALM_RIGHT)
					10 -> Triple(BioTechnology.PALM, BioFormat.PALM_JPEG, BioAspect.PALM_RIGHT)
					7 -> Triple(BioTechnology.FINGER_VEIN, BioFormat.FINGER_VEIN_ZK_ACCESS, BioAspect.FINGER_VEIN_INDEX_RIGHT)
					else -> {
						logger.warn("${logPrefix}doHandlePostTableRequest_BioPhoto: unsupported biophoto type=${bioPhoto.type}, skipping")
						continue
					}
				}

				// Skip VL biophoto face/palm when VL_BIO_PUSH_MODE is BIODATA_ONLY
				val skipVlFaceOrPalm = (technology == BioTechnology.FACE || technology == BioTechnology.PALM)
					&& VL_BIO_PUSH_MODE == VlBioPushMode.BIODATA_ONLY
				if (skipVlFaceOrPalm) {
					logger.info("${logPrefix}doHandlePostTableRequest_BioPhoto: skipping VL ${technology} biophoto inbound (VL_BIO_PUSH_MODE=BIODATA_ONLY)")
					processedCount++
					continue
				}

				// Lookup the Cred by PIN
				val cred = lookupCredForBioPin(session, bioPhoto.pin!!, doorState, logPrefix, "doHandlePostTableRequest_BioPhoto") ?: continue

				// If this is a face or palm event, find or create a bio cred for this user
				// This allows us to store the face and palm records separately
				// When MULTI_CARD_USER_MODE_ENABLED is false, store all biometric samples directly on the main cred
				val targetCred = when (technology) {
					BioTechnology.FACE -> if (MULTI_CARD_USER_MODE_ENABLED) {
						cred.credHolder?.let {
							findOrCreateBioCred(
								session,
								it,
								cred,
								templateFormat = BioFormat.FACE_ZK_ACCESS,
								photoFormat = BioFormat.FACE_JPEG,
								logPrefix = logPrefix
							)
						} ?: cred
					} else cred
					BioTechnology.PALM -> if (MULTI_CARD_USER_MODE_ENABLED) {
						cred.credHolder?.let {
							findOrCreateBioCred(
								session,
								it,
								cred,
								templateFormat = BioFormat.PALM_ZK_ACCESS,
								photoFormat = BioFormat.PALM_JPEG,
								logPrefix = logPrefix
							)
						} ?: cred
					} else cred
					else -> cred
				}

				// Check for existing BioSample with same aspect and format
				var bioSample = targetCred.bioSamples.find {
					it.aspect == aspect && it.format == format
				}

				val isNew = if (bioSample != null) {
					logger.info("${logPrefix}doHandlePostTableRequest_BioPhoto: updating existing BioSample unid=${bioSample.unid} for cred=${targetCred.unid}")
					false
				} else {
					logger.info("${logPrefix}doHandlePostTableRequest_BioPhoto: creating new BioSample for cred=${targetCred.unid}")
					bioSample = BioSample()
					bioSample.cred = targetCred
					true
				}

				bioSample.num = bioPhoto.index ?: 0
				bioSample.enabled = true
				bioSample.technology = technology
				bioSample.aspect = aspect
				bioSample.format = format
				bioSample.duress = false
				bioSample.enrolled = Date()
				bioSample.enrolledBy = "ZK Omni ${door.name ?: door.unid}"
				bioSample.source = BioSampleSource.UNSPECIFIED

				if (isNew) {
					targetCred.bioSamples.add(bioSample)
					session.save(bioSample)
					session.flush()
				}

				// Create or update BioSampleData
				val bioSampleData = bioSample.data ?: BioSampleData(bioSample)
				bioSampleData.bytesBase64 = bioPhoto.content
				bioSampleData.bytesLen = bioSampleData.bytes?.size
				bioSampleData.account = targetCred.account

				bioSample.data = bioSampleData
				session.saveOrUpdate(bioSample)
				session.flush()

				// Mark BioSampleData as synced
				val remoteTag = buildBioSampleDataRemoteTag(bioSampleData)
				if (remoteTag != null) {
					val syncUpdateSpec = SyncUpdateSpec.buildUpdate(bioSampleData as IntUnique, remoteTag, null)
					doorState.syncStateTracker.execute(session, syncUpdateSpec)
					logger.info("${logPrefix}doHandlePostTableRequest_BioPhoto: marked BioSampleData as synced with remoteTag=$remoteTag")
				}

				processedCount++
				logger.info("${logPrefix}doHandlePostTableRequest_BioPhoto: saved BioSample unid=${bioSample.unid} for cred=${targetCred.unid}")

			} catch (e: Exception) {
				logger.warn("${logPrefix}doHandlePostTableRequest_BioPhoto: failed to process record: $e", e)
			}
		}

		val result = "biophoto=$processedCount"
		logger.info("${logPrefix}doHandlePostTableRequest_BioPhoto: ${result}")
		ctx.status(200).result(result)
	}

}
