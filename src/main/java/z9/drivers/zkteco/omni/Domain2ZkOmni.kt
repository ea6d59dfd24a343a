package z9.drivers.zkteco.omni

import java.io.Serializable
import java.math.BigInteger
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs

import org.apache.logging.log4j.Logger
import org.hibernate.Session
import org.hibernate.criterion.Restrictions
import org.joda.time.DateTime

import z9.db.DbFacade
import z9.db.EvtBuilder
import z9.drivers.SchedHardwareSupport
import z9.drivers.SkipDomainObjectException
import z9.drivers.UnconvertableDomainObjectException
import z9.drivers.access.AccessTransaction
import z9.drivers.access.RestrictionEvaluator
import z9.drivers.zkteco.omni.om.records.BioData
import z9.drivers.zkteco.omni.om.records.BioDataApiUpdate
import z9.drivers.zkteco.omni.om.records.BioPhoto
import z9.drivers.zkteco.omni.om.records.BioPhotoApiUpdate
import z9.drivers.zkteco.omni.om.records.EventCode
import z9.drivers.zkteco.omni.om.records.ExtUser
import z9.drivers.zkteco.omni.om.records.Holiday
import z9.drivers.zkteco.omni.om.records.MulCardCredApiUpdate
import z9.drivers.zkteco.omni.om.records.MulCardUser
import z9.drivers.zkteco.omni.om.records.MultiMCard
import z9.drivers.zkteco.omni.om.records.RtLog
import z9.drivers.zkteco.omni.om.records.TemplateV10ApiUpdate
import z9.drivers.zkteco.omni.om.records.User
import z9.drivers.zkteco.omni.om.records.UserAuthorize
import z9.drivers.zkteco.omni.om.records.UserPrivilege
import z9.drivers.zkteco.omni.om.records.UserTuple
import z9.drivers.zkteco.omni.om.records.WGFormat
import z9.meta.ObjectModel
import z9.om.ObjPropertyAuto
import z9.om.cred.Cred
import z9.om.cred.CredLifecycle
import z9.om.cred.bio.BioFormat
import z9.om.cred.bio.BioSampleData
import z9.om.cred.bio.BioTechnology
import z9.om.cred.dataformat.binary.BinaryFormat
import z9.om.cred.priv.DoorAccessPriv
import z9.om.cred.priv.Priv
import z9.om.cred.priv.PrivBinding
import z9.om.cred.priv.PrivType
import z9.om.credholder.CredHolder
import z9.om.dev.DevType
import z9.om.dev.MultiCredDoorAccessRestriction
import z9.om.dev.state.DevAspect
import z9.om.dev.types.DevGroup
import z9.om.dev.types.Door
import z9.om.evt.EvtAccountRef
import z9.om.evt.EvtCode
import z9.om.evt.EvtCodeAndSubCode
import z9.om.evt.EvtCredRef
import z9.om.evt.EvtDevRef
import z9.om.evt.EvtModifier
import z9.om.evt.EvtSubCode
import z9.om.sched.Hol
import z9.om.sched.Sched
import z9.om.sched.SchedDay
import z9.om.sched.SchedElement
import z9.om.sched.SchedRestriction
import z9.util.UnobfuscatedLoggerFactory
import z9.xml.CredRef
import z9.xml.PrivRef

const val NO_PII = false
private const val MAX_PIN_LEN = 6 // Maximum length for a PIN.
private const val MIN_PIN_LEN = 1 // Minimum length for a PIN.
private const val MAX_USER_TABLE_CARD_BITS = 32 // For the User Table commands.
// For the multi-card user commands:
const val MAX_MUL_CARD_USER_CARD_BITS = 64
/**
 * Top-level, so the logger stays outside the serialized state of Domain2ZkOmni.
 */
private val logger: Logger = UnobfuscatedLoggerFactory.getLogger(
    Domain2ZkOmni::class.java,
    "z9.drivers.zkteco.omni",
    "Domain2ZkOmni"
)

/**
 * Converts z9 domain objects (Cred/CredHolder) to ZK Omni format.
 *
 * Use ZkOmniDateFormat to encode dates according to the device's configured dateformat option.
 */
class Domain2ZkOmni(
	private val logPrefix: String,
	private val doorRef: EvtDevRef,
	private val timeZone: TimeZone
) : Serializable {
	companion object {
		private const val serialVersionUID = 1L
	}

	/**
	 * Converts a z9 domain Cred to ZK Omni UserTuple (User + ExtUser + UserAuthorize).
	 *
	 * @param cred The credential to convert
	 * @param timezoneId The timezone group ID (default: 1)
	 * @param dateFormatOption The configured date format option from the device (GetDeviceParam Date_FMT).
	 * @param credHolderTypeGroupMap Optional. Used to set the user's group.
	 * @throws UnconvertableDomainObjectException if cardPin credNum exceeds 32 bits
	 * @throws SkipDomainObjectException if cred has no card/pin or has no privBindings granting door access
	 */
	fun toUserTuple(
		cred: Cred,
		timezoneId: Int = 1,
		dateFormatOption: ZkOmniDateFormat.DateFormatOption = ZkOmniDateFormat.DateFormatOption.DISABLED,
		credHolderTypeGroupMap: CredHolderTypeGroupMap? = null
	): UserTuple {
		val credNum = cred.cardPin?.credNum
		// bitLength counts bits without the sign. 4294967295 (2^32-1) has 32 and passes;
		// 4294967296 has 33 and is rejected.
		if (credNum != null && credNum.bitLength() > MAX_USER_TABLE_CARD_BITS) {
			throw UnconvertableDomainObjectException("CredNum $credNum exceeds the 32-bit limit of the user table CardNo")
		}

		var pin = DbFacade.getPin(cred)
		// A PIN outside 1..6 characters is dropped rather than rejected, so the cred can still go
		// out by card number. An empty PIN is also dropped.
		if (pin != null && (pin.length < MIN_PIN_LEN || pin.length > MAX_PIN_LEN)) pin = null

		// Checked after the PIN filter, so a cred whose only PIN is too long is skipped here.
		if (credNum == null && pin == null) {
			throw SkipDomainObjectException("No card number or PIN")
		}

		// Runs after the card/PIN checks, so a cred lacking both is reported as "No card number or
		// PIN" even if it also lacks bindings.
		checkPrivBindings(cred)

		val name = cred.name
		val credHolder = cred.credHolder
		// When a credHolder exists, both names come from it even if null. The cred's own names are
		// used only when there is no holder.
		val (first, last) = credHolder?.let { it.first to it.last } ?: (cred.first to cred.last)

		val mods = AccessTransaction.getDoorAccessModifiers(cred)
		val effective = AccessTransaction.getEffective(cred)
		val expires = AccessTransaction.getExpires(cred)

		// Group is 0 unless a CredHolderTypeGroupMap is given
		val group = getGroupForCredHolder(credHolder, credHolderTypeGroupMap)

		// In this form the device user pin is the cred unid, so every cred is its own device user.
		val user = User(
			cardNo = credNum?.toString(),
			pin = cred.unid,
			password = pin,
			group = group,
			startTime = ZkOmniDateFormat.encodeStartTime(effective, dateFormatOption, timeZone),
			endTime = ZkOmniDateFormat.encodeEndTime(expires, dateFormatOption, timeZone),
			name = tabsToSpaces(name!!),
			privilege = if (mods.administrator == true) UserPrivilege.SUPER_ADMINISTRATOR else UserPrivilege.COMMON_USER,
			disable = if (getCredValidity(cred)) 0 else 1
		)

		val visitor = if (cred.lifecycle == CredLifecycle.VISITOR) 1 else 0
		val doorTimeExt = if (mods.extDoorTime == true) 1 else 0
		// visitor and doorTimeExt are Ints so they can be combined with `or` and inserted as
		// digits.
		val extUser = ExtUser(
			pin = cred.unid,
			funSwitch = if (visitor or doorTimeExt == 0) "0" else "00000000 00000000 00000000 000000$visitor$doorTimeExt",
			firstName = first,
			lastName = last
		)

		val userAuthorize = UserAuthorize(
			pin = cred.unid,
			authorizeTimezoneId = timezoneId,
			authorizeDoorId = 1
		)

		return UserTuple(user, extUser, userAuthorize)
	}

	/**
	 * Converts a z9 domain Cred to a MulCardCredApiUpdate (mulcarduser form, for MULTI_CARD_USER_MODE_ENABLED).
	 *
	 * Pin is always {credHolder.unid}. CardNo is the credNum in hex.
	 *
	 * @param cred The credential containing card/PIN info.
	 * @param credHolder The credHolder for this user. (Secondary creds have null UserTuple.)
	 * @param isFirstForHolder True if this is the first cred for credHolder (send User first). False for subsequent creds.
	 * @throws UnconvertableDomainObjectException if credNum exceeds 64 bits
	 * @throws SkipDomainObjectException if cred has no card number or has no privBindings granting door access
	 */
	fun toMulCardCredApiUpdate(
		cred: Cred,
		credHolder: CredHolder,
		isFirstForHolder: Boolean,
		timezoneId: Int = 1,
		dateFormatOption: ZkOmniDateFormat.DateFormatOption = ZkOmniDateFormat.DateFormatOption.DISABLED,
		credHolderTypeGroupMap: CredHolderTypeGroupMap? = null
	): MulCardCredApiUpdate {
		// PIN-only creds cannot be sent in multi-card mode and are skipped.
		val credNum = cred.cardPin?.credNum
			?: throw SkipDomainObjectException("Multi-card-user-mode push requires a card number on the cred")

		if (credNum.bitLength() > MAX_MUL_CARD_USER_CARD_BITS) {
			throw UnconvertableDomainObjectException("CredNum $credNum exceeds the 64-bit limit of the mulcarduser CardNo")
		}

		checkPrivBindings(cred)

		// Only the first cred for this credHolder carries the UserTuple; secondary creds have none.
		val user = if (isFirstForHolder) {
			// The caller must pass isFirstForHolder=true for exactly one cred per holder. That
			// cred also becomes CARD_TYPE_MAIN.
			buildUserTupleForCredHolder(credHolder, timezoneId, credHolderTypeGroupMap)
		} else {
			null
		}

		// Every cred of a holder shares the holder's unid as pin, so they attach to one device
		// user as main and sub cards.
		val holderId = credHolder.unid

		val mulCardUser = MulCardUser(
			pin = holderId,
			cardNo = credNum.toString(16),
			lossCardFlag = if (getCredValidity(cred)) MulCardUser.LOSS_CARD_FLAG_NORMAL else MulCardUser.LOSS_CARD_FLAG_LOST,
			cardType = if (isFirstForHolder) MulCardUser.CARD_TYPE_MAIN else MulCardUser.CARD_TYPE_SUB,
			null,
			null,
			null
		)

		return MulCardCredApiUpdate(userTuple = user, mulCardUser = mulCardUser)
	}

	/**
	 * Builds a UserTuple (User + ExtUser + UserAuthorize) from the CredHolder for multi-card user mode.
	 */
	private fun buildUserTupleForCredHolder(credHolder: CredHolder, timezoneId: Int, credHolderTypeGroupMap: CredHolderTypeGroupMap? ): UserTuple {
		val first = credHolder.first ?: ""
		val last = credHolder.last ?: ""
		// Without a holder name, first and last are joined and trimmed, e.g. first null and last
		// "Smith" give "Smith".
		val name = credHolder.name ?: "$first $last".trim()

		val mods = credHolder.doorAccessModifiers
		val privilege = if (mods != null && mods.administrator == true) UserPrivilege.SUPER_ADMINISTRATOR else UserPrivilege.COMMON_USER

		val group = getGroupForCredHolder(credHolder, credHolderTypeGroupMap)

		// CredHolder.enabled true = enabled, so SuperAuthorize: 0 = enabled, 1 = disabled
		val user = User(
			cardNo = null,
			pin = credHolder.unid,
			password = null,
			group = group,
			startTime = "0",
			endTime = "0",
			name = tabsToSpaces(name),
			privilege = privilege,
			disable = if (credHolder.enabled) 0 else 1
		)

		val extUser = ExtUser(
			pin = credHolder.unid,
			funSwitch = "0",
			firstName = first,
			lastName = last
		)

		val userAuthorize = UserAuthorize(
			pin = credHolder.unid,
			authorizeTimezoneId = timezoneId,
			authorizeDoorId = 1
		)

		return UserTuple(user, extUser, userAuthorize)
	}

	/**
	 * Checks that at least one of the cred's privBindings grants access to [doorRef].
	 *
	 * Skips (throws [SkipDomainObjectException]) if:
	 * - `cred.privBindings` is empty
	 * - No privBinding grants access to [doorRef]
	 */
	private fun checkPrivBindings(cred: Cred) {
		val privBindings = DbFacade.getPrivBindings(cred)
		// An empty list and a list with no granting binding are reported with different messages.
		// Only the first granting binding is logged.
		if (privBindings.isEmpty()) {
			throw SkipDomainObjectException("No privBindings")
		}
		val grantingBinding = privBindings.firstOrNull { grantsAccess(it) }
		if (grantingBinding != null) {
			logger.info("${logPrefix}grants access for ${CredRef(cred)}: PrivBinding with unid=${grantingBinding.unid}")
		} else {
			throw SkipDomainObjectException("No privBinding grants access")
		}
	}

	/**
	 * Returns whether the cred has a grant the device can express, i.e. at least one
	 * privBinding grants access to [doorRef] and the cred's schedule can be converted.
	 *
	 * @see checkPrivBindings
	 */
	fun grantsDoorAccess(cred: Cred): Boolean {
		val privBindings = DbFacade.getPrivBindings(cred)
		// Unlike checkPrivBindings this never throws. A 'never' or inverted schedule makes the
		// cred count as not granting.
		if (privBindings.none { grantsAccess(it) }) return false
		return try {
			getScheduleForCred(cred)
			true
		} catch (e: UnconvertableDomainObjectException) {
			logger.info("${logPrefix}grantsDoorAccess: ${CredRef(cred)} has no grant the device can express: $e")
			false
		}
	}

	/** Whether the privBinding grants access to [doorRef]. */
	private fun grantsAccess(pb: PrivBinding): Boolean {
		// Expiry is compared with the current clock on each call. An expiry exactly now still
		// counts as valid.
		if (pb.expires != null && pb.expires.before(Date())) {
			logger.info("${logPrefix}expired: $pb")
			return false
		}
		val devAsDoorAccessPriv = pb.devAsDoorAccessPriv
		if (devAsDoorAccessPriv != null) {
			// A device group matches by membership; any other device only by unid equality with
			// the door.
			val devMatchesDoor =
				if (devAsDoorAccessPriv.devType == DevType.DEV_GROUP) {
					val devGroup = ObjectModel.proxySafeCast(devAsDoorAccessPriv, DevGroup::class.java)
					RestrictionEvaluator.inDevGroup(doorRef.unid, devGroup)
				} else
					devAsDoorAccessPriv.unid == doorRef.unid

			if (devMatchesDoor) {
				logger.info("${logPrefix}grants access for doorRef=$doorRef via devAsDoorAccessPriv")
				return true
			}
		}
		// Reached when there is no devAsDoorAccessPriv or it does not cover this door, so a
		// matching priv still grants.
		val privMatchesDoor = pb.priv?.let { priv ->
			if (grantsAccess(priv)) {
				logger.info("${logPrefix}grants access via ${PrivRef(priv)}")
				true
			} else false
		} ?: false

		return privMatchesDoor
	}

	private fun grantsAccess(priv: Priv): Boolean {
		// Only DOOR privs can grant. Any other type is rejected before the cast.
		if (priv.privType != PrivType.DOOR) return false
		val elements = ObjectModel.proxySafeCast(priv, DoorAccessPriv::class.java).elements
		return elements.any { element ->
			if (element.expires != null && element.expires.before(Date())) {
				logger.info("${logPrefix}expired: DoorAccessPrivElement unid=${element.unid}")
				return@any false
			}
			// A door on the element takes precedence over a devGroup. An element with neither
			// never matches.
			val matchesDoor =
				if (element.door != null) {
					element.door.unid == doorRef.unid
				} else if (element.devGroup != null) {
					val asDevGroup = ObjectModel.proxySafeCast(element.devGroup, DevGroup::class.java)
					RestrictionEvaluator.inDevGroup(doorRef.unid, asDevGroup)
				} else false
			matchesDoor
		}
	}

	/**
	 * Gets the Sched for the cred based on privBindings and door.
	 * Returns null if no schedule restriction is found, indicating a 24/7 schedule.
	 *
	 * @throws UnconvertableDomainObjectException if the schedule restriction is 'never' or inverted
	 */
	fun getScheduleForCred(cred: Cred): Sched? {
		val privBindings = DbFacade.getPrivBindings(cred)

		// The first matching binding or element that yields a Sched wins, so privBinding order
		// decides the result. A matching binding with no restriction does not end the search, so a
		// later scheduled grant can still replace 24/7.
		for (pb in privBindings) {
			if (pb.expires != null && pb.expires.before(Date())) {
				continue
			}

			val devAsDoorAccessPriv = pb.devAsDoorAccessPriv
			if (devAsDoorAccessPriv != null) {
				val matchesDoor =
					if (devAsDoorAccessPriv.devType == DevType.DEV_GROUP) {
						val devGroup = ObjectModel.proxySafeCast(devAsDoorAccessPriv, DevGroup::class.java)
						RestrictionEvaluator.inDevGroup(doorRef.unid, devGroup)
					} else
						devAsDoorAccessPriv.unid == doorRef.unid

				if (matchesDoor) {
					val schedRestriction = pb.schedRestriction
					if (schedRestriction != null) {
						// A 'never' or inverted restriction throws as soon as it is met, even if a
						// later binding would give a plain schedule.
						checkSchedRestrictionSupported(schedRestriction, "PrivBinding")
						val sched = schedRestriction.sched
						// A restriction with a null sched that is not 'never' falls through to the
						// priv's elements.
						if (sched != null) {
							logger.debug("${logPrefix}getScheduleForCred: found schedule ${sched.unid} from PrivBinding.schedRestriction")
							return sched
						}
					}
				}
			}

			val priv = pb.priv
			if (priv == null || priv.privType != PrivType.DOOR) continue

			// Check if priv grants access to this door and has a schedule restriction
			val doorAccessPriv = ObjectModel.proxySafeCast(priv, DoorAccessPriv::class.java)
			for (element in doorAccessPriv.elements) {
				if (element.expires != null && element.expires.before(Date())) continue

				val matchesDoor =
					if (element.door != null) {
						element.door.unid == doorRef.unid
					} else if (element.devGroup != null) {
						val asDevGroup = ObjectModel.proxySafeCast(element.devGroup, DevGroup::class.java)
						RestrictionEvaluator.inDevGroup(doorRef.unid, asDevGroup)
					} else false

				if (matchesDoor) {
					// Try all possible restrictions in priority order
					val schedRestriction = listOf(
						element.schedRestriction,
						priv.schedRestriction,
						pb.schedRestriction
					).firstOrNull { it != null && !it.isEmpty() }

					if (schedRestriction != null) {
						checkSchedRestrictionSupported(schedRestriction, "DoorAccessPrivElement/Priv/PrivBinding")
						val sched = schedRestriction.sched
						if (sched != null) {
							logger.debug("${logPrefix}getScheduleForCred: found schedule ${sched.unid} for door ${doorRef.unid}")
							return sched
						}
					}
				}
			}
		}
		logger.debug("${logPrefix}getScheduleForCred: no schedule restriction found, using 24/7")
		return null
	}

	private fun checkSchedRestrictionSupported(schedRestriction: SchedRestriction, source: String) {
		// Checked before invert: 'never' is itself inverted, and this order keeps the more
		// specific message.
		if (schedRestriction.isNever()) {
			throw UnconvertableDomainObjectException("$logPrefix$source has 'never' schedule restriction (invert=true, sched=null) which is not supported by ZK Omni")
		}
		if (schedRestriction.invert) {
			throw UnconvertableDomainObjectException("$logPrefix$source has inverted schedule restriction which is not supported by ZK Omni")
		}
	}

	private fun tabsToSpaces(name: String) = name.replace("\t", " ")

	/**
	 * Cred is enabled and valid at the current time
	 */
	fun getCredValidity(cred: Cred) : Boolean {
		if (!cred.enabled)
			return false
		val expires = AccessTransaction.getExpires(cred)
		// Uses the same expiry as User.endTime, so a cred past expiry is sent disabled.
		if (expires != null && expires.before(Date())) {
			return false
		}
		return true
	}

	/**
	 * @throws [UnconvertableDomainObjectException]
     * @return List because duress events produce an additional DURESS evtBuilder
	 */
	fun toEvtBuilders(rtLog: RtLog, session: Session, door: Door, accountRef: EvtAccountRef?): List<EvtBuilder> {
		// cardNo "0" is treated as no card throughout this method.
		val evtCodeAndSubCode = toEvtCodeAndSubCode(rtLog.event, hasCardNo = rtLog.cardNo != null && rtLog.cardNo != "0") ?: return emptyList()

		val evtBuilder = EvtBuilder(evtCodeAndSubCode.evtCode)
		evtCodeAndSubCode.evtSubCode?.let { evtBuilder.evtSubCode(it) }
		// Code and subcode can both be EXTERNAL for one event. An event number unknown to
		// EventCode throws rather than producing an unlabelled event.
		if (evtCodeAndSubCode.evtCode == EvtCode.EXTERNAL) {
			evtBuilder.externalEvtCodeId(rtLog.event.toString())
			val eventCode = EventCode.forCode(rtLog.event)
				?: throw UnconvertableDomainObjectException("Unknown RtLog event ${rtLog.event}")
			val externalEvtCodeText = Messages.getString("ZkTeco.Omni.EventCode.$eventCode")
			evtBuilder.externalEvtCodeText(externalEvtCodeText)
		}
		if (evtCodeAndSubCode.evtSubCode == EvtSubCode.EXTERNAL) {
			evtBuilder.externalSubCodeId("${rtLog.event}")
			val eventCode = EventCode.forCode(rtLog.event)
				?: throw UnconvertableDomainObjectException("Unknown RtLog event ${rtLog.event}")
			val externalSubCodeText = Messages.getString("ZkTeco.Omni.EventCode.$eventCode")
			evtBuilder.externalSubCodeText(externalSubCodeText)
		}

		// Reader tamper maps to the secondary aspect and door tamper to the tertiary, so the two
		// can be told apart.
		if (rtLog.event == EventCode.READER_DISASSEMBLY_ALARM.code || rtLog.event == EventCode.READER_DISASSEMBLY_ALARM_RELEASE.code) {
			evtBuilder.devAspect(DevAspect.SECONDARY_TAMPER)
		}

		if (rtLog.event == EventCode.DOOR_DISMANTLING_ALARM.code) {
			evtBuilder.devAspect(DevAspect.TERTIARY_TAMPER)
		}

		// Duress codes map to DOOR_ACCESS_GRANTED, so the primary event is a granted access marked
		// DURESS. A second DURESS event is added below.
		val isDuress = rtLog.event == EventCode.ALARM_OPENING_DOOR_WITH_DURESS_PASSWORD1.code
			|| rtLog.event == EventCode.ALARM_OPENING_DOOR_WITH_DURESS_PASSWORD2.code
		if (isDuress) {
			evtBuilder.evtModifier(EvtModifier.DURESS)
		}

		// Compared with the exact constant, so the duress and first-user grants, which map to it
		// too, also get USED_CARD.
		if (rtLog.cardNo != null && rtLog.cardNo != "0" && evtCodeAndSubCode == EvtCodeAndSubCode.DOOR_ACCESS_GRANTED) {
			evtBuilder.evtModifier(EvtModifier.USED_CARD)
		}

		// A null time throws inside the try via `!!` and is handled like an unparsable one,
		// marking the event INACCURATE_HW_TIME.
		val eventTime = try {
			parseEventDate(rtLog.time!!)
		} catch (e: Exception) {
			logger.warn("Unable to parse event time: ${rtLog.time}")
			null
		}
		if (eventTime != null) {
			evtBuilder.hwDateTime_CheckAccuracy(DateTime(eventTime))
		} else {
			evtBuilder.evtModifier(EvtModifier.INACCURATE_HW_TIME)
		}

		evtBuilder.dev(door)

		val cardNoParam = if (rtLog.cardNo != null && rtLog.cardNo != "0") {
			rtLog.cardNo
		} else null
		// A pin of 0 means no user was identified.
		val credUnidParam = if (rtLog.pin != null && rtLog.pin != 0) {
			rtLog.pin
		} else null

		// Decode hex card number
		val credNumParam = if (cardNoParam != null) {
			try {
				// The device reports cardNo in hex, e.g. "1A2B" becomes 6699. A non-hex value
				// leaves the event without a credNum.
				BigInteger(cardNoParam, 16)
			} catch (e: NumberFormatException) {
				logger.warn("Unable to parse cardNo as hex (SDK V1.3 7.2 says hex): ${rtLog.cardNo}")
				null
			}
		} else null
		// The site code is parsed as decimal. Empty or "0" means no facility code.
		val facilityCodeParam = if (rtLog.siteCode != null && rtLog.siteCode.length > 0 && rtLog.siteCode != "0") {
			rtLog.siteCode.toIntOrNull()
		} else null
		if (rtLog.siteCode !=  null && facilityCodeParam == null && rtLog.siteCode != "0" && rtLog.siteCode.length > 0) {
			logger.warn("Unable to parse siteCode as Int: ${rtLog.siteCode}")
		}

		var cred: Cred? = null
		if (credUnidParam != null) {
			// The pin reported in rtLog is the Cred unid; look it up and check its account and credNum.
			logger.info("${logPrefix}Looking up Cred by unid: $credUnidParam")

			cred = session.get(Cred::class.java, rtLog.pin)
			if (cred == null) {
				logger.warn("${logPrefix}No Cred found for unid: $credUnidParam")
			} else if (accountRef != null) {
				if (cred.account == null) {
					logger.warn("${logPrefix}Cred ${cred.unid} has no account")
					cred = null
				} else if (cred.account.unid != accountRef.unid) {
					logger.warn("${logPrefix}Cred ${cred.unid} has account ${cred.account.unid}, not ${accountRef.unid}")
					cred = null
				} else logger.info("${logPrefix}Matching $accountRef, looked up ${CredRef(cred)}")
			} else logger.info("${logPrefix}No accountRef, looked up ${CredRef(cred)}")

			if (cred != null) {
				val credNumOfCred = cred.cardPin?.credNum
				// The credNum check runs only when both the cred and the event carry a number. A
				// mismatch drops the pin match, so the event falls through to the card-number
				// lookup below instead of being attached to the wrong cred.
				if (credNumOfCred != null && credNumParam != null) {
					if (credNumOfCred != credNumParam) {
						logger.warn("${logPrefix}${CredRef(cred)} has credNum $credNumOfCred, not $credNumParam")
						cred = null
					}
				}
			}
		}

        if (cred != null) {
            evtBuilder.credAndCredHolder(cred)
        } else if (credNumParam != null) {
            // No Cred matched by pin: look up the Cred by card number
            val criteria = DbFacade.addAccountCriteria(accountRef, session.createCriteria(Cred::class.java))
                .add(Restrictions.eq("${ObjPropertyAuto.Cred.cardPin.propertyName}.${ObjPropertyAuto.CardPin.credNum.propertyName}", credNumParam))
            val credList = criteria.list() as List<Cred>

			// Two or more creds with the same number are treated like none, and the event carries
			// only the raw EvtCredRef.
			cred = // only an unambiguous match is used
				if (credList.isEmpty()) {
					logger.info("${logPrefix}toEvtBuilder: No Cred found for cardNumber=$credNumParam")
					null
				} else if (credList.size > 1) {
					logger.warn("${logPrefix}toEvtBuilder: Multiple Creds found for cardNumber=$credNumParam")
					credList.forEach { credWithNum ->
						logger.warn("$logPrefix ${CredRef(credWithNum)}")
					}
					null
				} else credList[0]

            if (cred != null) {
                logger.info("${logPrefix}Matched Cred by card number $credNumParam: ${CredRef(cred)}")
                evtBuilder.credAndCredHolder(cred)
            } else {
                logger.info("${logPrefix}No Cred found for card number $credNumParam")
                evtBuilder.evtCredRef(EvtCredRef(credNumParam, facilityCodeParam, null))
            }
        } else if (ZkOmniDriver.MULTI_CARD_USER_MODE_ENABLED && credUnidParam != null) {
            // Multi-card-user-mode biometric grant: pin is CredHolder.unid
			val credHolder: CredHolder? = session.get(CredHolder::class.java, rtLog.pin)
			if (credHolder == null) {
				logger.info("${logPrefix}No CredHolder found for Pin: ${rtLog.pin} (multi-card mode biometric grant)")
			} else {
				// With an accountRef given, a holder with no account counts as a mismatch, since
				// null never equals accountRef.unid.
				if (accountRef != null && credHolder.account?.unid != accountRef.unid) {
					logger.warn("${logPrefix}CredHolder ${credHolder.unid} has account ${credHolder.account?.unid}, not ${accountRef.unid}; not attaching")
				} else {
					logger.info("${logPrefix}Matched CredHolder by Pin: ${credHolder.unid} (multi-card mode biometric grant)")
					evtBuilder.credHolder(credHolder)
				}
			}
        }

		// The duress event reuses the cred or raw card number resolved above. A holder matched
		// only in the multi-card branch is not copied onto it.
		val duressEvtBuilder = if (isDuress) {
			EvtBuilder(EvtCode.DURESS).evtModifier(EvtModifier.DURESS).dev(door).apply {
				if (eventTime != null) {
					hwDateTime_CheckAccuracy(DateTime(eventTime))
				}
				when {
					cred != null -> credAndCredHolder(cred)
					credNumParam != null -> evtCredRef(EvtCredRef(credNumParam, facilityCodeParam, null))
				}
			}
		} else null

		return if (duressEvtBuilder != null) {
			listOf(evtBuilder, duressEvtBuilder)
		} else {
			listOf(evtBuilder)
		}

	}

	/**
	 * Maps ZK EventCode to z9 EvtCodeAndSubCode using Kotlin enums
	 */
	private fun toEvtCodeAndSubCode(eventCode: Int, hasCardNo: Boolean): EvtCodeAndSubCode? {
		// The first matching branch wins. Codes not listed become EXTERNAL and are labelled in
		// toEvtBuilders.
		return when {
			eventCode == EventCode.DOOR_OPENS_NORMALLY_AFTER_VERIFICATION1.code ->
				EvtCodeAndSubCode.DOOR_ACCESS_GRANTED
			eventCode == EventCode.DOOR_OPENS_NORMALLY_AFTER_VERIFICATION2.code ->
				EvtCodeAndSubCode.DOOR_ACCESS_GRANTED
			eventCode == EventCode.DOOR_OPENS_NORMALLY_AFTER_VERIFICATION3.code ->
				EvtCodeAndSubCode.DOOR_ACCESS_GRANTED
			// With a card number the denial names an unknown credNum. Without one, the subcode is
			// EXTERNAL and gets the device's event text.
			eventCode == EventCode.USER_NOT_REGISTERED1.code ->
				if (hasCardNo) EvtCodeAndSubCode.DOOR_ACCESS_DENIED__ACCESS_DENIED_UNKNOWN_CRED_NUM
				else EvtCodeAndSubCode.DOOR_ACCESS_DENIED__EXTERNAL

			eventCode == EventCode.OPEN_DOOR_REMOTELY.code ->
				EvtCodeAndSubCode.MOMENTARY_UNLOCK
			eventCode == EventCode.DOOR_OPEN_BY_EXIT_BUTTON.code ->
				EvtCodeAndSubCode.EXIT_REQUESTED

			eventCode == EventCode.FIRST_USER_OPENS_DOOR1.code ||
				eventCode == EventCode.FIRST_USER_OPENS_DOOR2.code ||
				eventCode == EventCode.FIRST_USER_OPENS_DOOR3.code -> EvtCodeAndSubCode.DOOR_ACCESS_GRANTED
			eventCode == EventCode.MULTIPLE_USERS_OPEN_DOOR1.code ||
				eventCode == EventCode.MULTIPLE_USERS_OPEN_DOOR2.code ||
				eventCode == EventCode.MULTIPLE_USERS_OPEN_DOOR3.code -> EvtCodeAndSubCode.DOOR_ACCESS_GRANTED
			eventCode == EventCode.MULTIPLE_USERS_WAIT_FOR_VERIFICATION1.code ||
				eventCode == EventCode.MULTIPLE_USERS_WAIT_FOR_VERIFICATION2.code ||
				eventCode == EventCode.MULTIPLE_USERS_WAIT_FOR_VERIFICATION3.code -> EvtCodeAndSubCode.EXTERNAL
			eventCode == EventCode.MULTI_USER_VERIFICATION1.code ||
				eventCode == EventCode.MULTI_USER_VERIFICATION2.code ||
				eventCode == EventCode.MULTI_USER_VERIFICATION3.code ->
				EvtCodeAndSubCode.DOOR_ACCESS_DENIED_NO_MULTI_CRED_PRESENTED

			eventCode == EventCode.DOOR_OPEN.code ->
				EvtCodeAndSubCode.DOOR_OPENED
			eventCode == EventCode.DOOR_CLOSED.code ->
				EvtCodeAndSubCode.DOOR_CLOSED

			eventCode == EventCode.BLACKLIST.code ->
				EvtCodeAndSubCode.DOOR_ACCESS_DENIED__ACCESS_DENIED_NO_PRIV
			eventCode == EventCode.PROHIBITED_USER.code ->
				EvtCodeAndSubCode.DOOR_ACCESS_DENIED__ACCESS_DENIED_NO_PRIV
			eventCode == EventCode.TAMPER_ALARM.code ->
				EvtCodeAndSubCode.TAMPER
			eventCode == EventCode.DOOR_OPENED_ACCIDENTALLY.code ->
				EvtCodeAndSubCode.DOOR_FORCED
			eventCode == EventCode.READER_DISASSEMBLY_ALARM.code ->
				EvtCodeAndSubCode.TAMPER
			eventCode == EventCode.READER_DISASSEMBLY_ALARM_RELEASE.code ->
				EvtCodeAndSubCode.TAMPER_NORMAL
			eventCode == EventCode.DOOR_DISMANTLING_ALARM.code ->
				EvtCodeAndSubCode.TAMPER
			eventCode == EventCode.ALARM_OPENING_DOOR_WITH_DURESS_PASSWORD1.code ||
				eventCode == EventCode.ALARM_OPENING_DOOR_WITH_DURESS_PASSWORD2.code ->
				EvtCodeAndSubCode.DOOR_ACCESS_GRANTED // toEvtBuilders adds a separate duress event

			eventCode == EventCode.BATTERY_VOLTAGE_TOO_LOW.code ->
				EvtCodeAndSubCode.BATTERY_LOW
			eventCode == EventCode.REPLACE_BATTERY_IMMEDIATELY.code ->
				EvtCodeAndSubCode.BATTERY_CRITICAL
			eventCode == EventCode.BATTERY_POWER_FAILURE.code ->
				EvtCodeAndSubCode.BATTERY_FAIL
			eventCode == EventCode.MAINS_POWER_FAILURE.code ->
				EvtCodeAndSubCode.POWER_OFF_PRIMARY
			eventCode == EventCode.MAINS_POWER_RECOVERED.code ->
				EvtCodeAndSubCode.POWER_PRIMARY

			eventCode == EventCode.START_DEVICE.code ->
				EvtCodeAndSubCode.LOCK_STARTUP

			eventCode == EventCode.INVALID_TIME_PERIOD.code ->
				EvtCodeAndSubCode.DOOR_ACCESS_DENIED__ACCESS_DENIED_OUTSIDE_SCHED
			eventCode == EventCode.OPEN_DOOR_BY_VERIFICATION_DURING_NON_VALID_TIME_PERIOD1.code ->
				EvtCodeAndSubCode.DOOR_ACCESS_DENIED__ACCESS_DENIED_OUTSIDE_SCHED
			eventCode == EventCode.UNAUTHORIZED_ACCESS.code ->
				EvtCodeAndSubCode.DOOR_ACCESS_DENIED__ACCESS_DENIED_NO_PRIV
			eventCode == EventCode.CARD_REPORTED_LOST.code ->
				EvtCodeAndSubCode.DOOR_ACCESS_DENIED__ACCESS_DENIED_INACTIVE_LOST

			eventCode == EventCode.USER_PRIVILEGE_EXPIRES1.code ||
				eventCode == EventCode.USER_PRIVILEGE_EXPIRES2.code ||
				eventCode == EventCode.USER_PRIVILEGE_EXPIRES3.code ->
				EvtCodeAndSubCode.DOOR_ACCESS_DENIED__ACCESS_DENIED_EXPIRED
			eventCode == EventCode.APB.code ->
				EvtCodeAndSubCode.DOOR_ACCESS_DENIED__ACCESS_DENIED_APB // Anti-passback
			eventCode == EventCode.INTERLOCK.code ->
				EvtCodeAndSubCode.DOOR_ACCESS_DENIED__ACCESS_DENIED_AIRLOCK

			eventCode == EventCode.SWITCHED_FROM_AC_TO_EMERGENCY_DC_POWER.code ->
				EvtCodeAndSubCode.POWER_OFF_PRIMARY
			eventCode == EventCode.SWITCHED_FROM_DC_BACK_TO_AC_POWER.code ->
				EvtCodeAndSubCode.POWER_PRIMARY

			eventCode == EventCode.READER_ONLINE.code ->
				EvtCodeAndSubCode.CRED_READER_ONLINE
			eventCode == EventCode.READ_HEAD_OFFLINE_ALARM.code ->
				EvtCodeAndSubCode.CRED_READER_OFFLINE
			eventCode == EventCode.PRESS_EXIT_BUTTON_DURING_NON_VALID_TIME_PERIOD.code ->
				EvtCodeAndSubCode.EXIT_REQUEST_DENIED
			eventCode == EventCode.EMERGENCY_BATTERY_LOW_VOLTAGE.code ->
				EvtCodeAndSubCode.BATTERY_LOW

			else ->
				EvtCodeAndSubCode.EXTERNAL
		}
	}

	/**
	 * Parses ZK date string (yyyy-MM-dd HH:mm:ss) to Date
	 */
	fun parseEventDate(dateStr: String): Date {
		// A new formatter per call, because SimpleDateFormat is not thread-safe. The text is read
		// as local time in the device's [timeZone].
		val inFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
		inFormat.timeZone = timeZone
		return inFormat.parse(dateStr) ?: throw IllegalArgumentException("Invalid date format: $dateStr")
	}

	/**
	 * Formats timezone offset to ISO-8601: +HHmm or -HHmm
	 * Example: -25200000 -> -0700
	 */
	fun formatTimeZoneOffset(standardOffsetMillis: Int): String {
		// Division truncates toward zero: -12600000 gives -210 minutes, hours -3 and minutes 30,
		// so "-0330". "%+03d" pads -7 to "-07".
		val offsetMinutes = standardOffsetMillis / 60000
		val hours = offsetMinutes / 60
		val minutes = abs(offsetMinutes % 60)
		return String.format("%+03d%02d", hours, minutes)
	}

	/**
	 * Converts a fingerprint BioSampleData to a TemplateV10ApiUpdate (templatev10 form).
	 * Sample must be FINGERPRINT. UID = ZkOmniDriver.deviceSidePinForCred(cred).
	 * FingerId from BioAspectMapping.aspectToFingerId(aspect, duress).
	 * Valid (flag) = 0 (disabled) or 1 (enabled) or 3 (duress).
	 * @return Null if sample is not fingerprint or cannot be pushed
	 */
	fun toTemplateV10(bioSampleData: BioSampleData): TemplateV10ApiUpdate? {
		val sample = bioSampleData.sample ?: return null
		val cred = sample.cred ?: return null
		if (sample.technology != BioTechnology.FINGERPRINT) return null

		val uid = ZkOmniDriver.deviceSidePinForCred(cred)
			?: return null

		val aspect = sample.aspect ?: return null
		val fingerId = BioAspectMapping.aspectToFingerId(aspect, sample.duress ?: false)
			?: return null

		val tmpBase64 = bioSampleData.bytesBase64 ?: return null
		// Disabled takes precedence over duress, so a disabled duress finger is sent as invalid.
		val flag = if (!sample.enabled) TemplateV10ApiUpdate.VALID_INVALID else if (sample.duress == true) TemplateV10ApiUpdate.VALID_DURESS else TemplateV10ApiUpdate.VALID_NORMAL

		return TemplateV10ApiUpdate(pin = uid, fingerId = fingerId, valid = flag, template = tmpBase64)
	}

	/**
	 * Converts a non-fingerprint BioSampleData to a BioPhotoApiUpdate.
	 * Returns null if sample is fingerprint.
	 */
	fun toBioPhoto(bioSampleData: BioSampleData): BioPhotoApiUpdate? {
		val sample = bioSampleData.sample ?: return null
		val cred = sample.cred ?: return null
		val uid = ZkOmniDriver.deviceSidePinForCred(cred)
			?: return null

		// Face and palm go out as biophoto only in BIOPHOTO_ONLY mode. The other photo
		// technologies are sent in every mode.
		if (sample.technology == BioTechnology.FACE || sample.technology == BioTechnology.PALM) {
			if (ZkOmniDriver.VL_BIO_PUSH_MODE != ZkOmniDriver.VlBioPushMode.BIOPHOTO_ONLY) {
				return null // face and palm are pushed as biophoto only in BIOPHOTO_ONLY mode
			}
		}

		val fileType = when (sample.technology) {
			BioTechnology.FACE -> BioPhoto.TYPE_VISIBLE_LIGHT_FACE
			BioTechnology.FACE_NEAR_INFRARED -> BioPhoto.TYPE_NEAR_INFRARED_FACE
			BioTechnology.VOICE -> BioPhoto.TYPE_VOICEPRINT
			BioTechnology.IRIS -> BioPhoto.TYPE_IRIS
			BioTechnology.RETINA -> BioPhoto.TYPE_RETINA
			BioTechnology.FINGER_VEIN -> BioPhoto.TYPE_FINGER_VEIN
			BioTechnology.PALM -> BioPhoto.TYPE_VISIBLE_LIGHT_PALM
			BioTechnology.PALM_PRINT -> BioPhoto.TYPE_PALMPRINT
			BioTechnology.PALM_VEIN -> BioPhoto.TYPE_PALM_VEIN
			else -> return null
		}
		val bioBase64 = bioSampleData.bytesBase64 ?: return null
		return BioPhotoApiUpdate(
			pin = uid,
			type = fileType,
			no = 0,
			index = sample.num,
			size = bioBase64.length,
			content = bioBase64
		)
	}

	/**
	 * Converts a ZK Access palm or face BioSampleData to a BioDataApiUpdate.
	 * Returns null unless VL_BIO_PUSH_MODE is BIODATA_ONLY.
	 */
	fun toBioData(bioSampleData: BioSampleData): BioDataApiUpdate? {
		if (ZkOmniDriver.VL_BIO_PUSH_MODE != ZkOmniDriver.VlBioPushMode.BIODATA_ONLY)
			return null

		val sample = bioSampleData.sample ?: return null
		val cred = sample.cred ?: return null
		val uid = ZkOmniDriver.deviceSidePinForCred(cred)
			?: return null

		// Only the two ZK Access formats are pushed. Other face or palm formats return null.
		val type = when (sample.format) {
			BioFormat.PALM_ZK_ACCESS -> 10
			BioFormat.FACE_ZK_ACCESS -> 9
			else -> return null
		}

		val tmpBase64 = bioSampleData.bytesBase64 ?: return null
		val flag = if (!sample.enabled) BioData.VALID_INVALID else if (sample.duress == true) BioData.VALID_DURESS else BioData.VALID_NORMAL

		return BioDataApiUpdate(
			pin = uid,
			no = 0,
			index = sample.num,
			valid = flag,
			duress = if (sample.duress == true) 1 else 0,
			type = type,
			majorVer = sample.formatVersionMajor,
			minorVer = sample.formatVersionMinor,
			format = 0,
			tmp = tmpBase64
		)
	}

	/**
	 * Whether [bioSampleData] is a fingerprint template.
	 */
	fun isFingerprintTemplate(bioSampleData: BioSampleData): Boolean
		= bioSampleData.sample?.technology == BioTechnology.FINGERPRINT

	/**
	 * Whether [bioSampleData] is a non-fingerprint photo.
	 */
	fun isBioPhoto(bioSampleData: BioSampleData): Boolean
		= when (bioSampleData.sample?.technology) {
			BioTechnology.FACE,
			BioTechnology.FACE_NEAR_INFRARED,
			BioTechnology.VOICE,
			BioTechnology.IRIS,
			BioTechnology.RETINA,
			BioTechnology.FINGER_VEIN,
			BioTechnology.PALM,
			BioTechnology.PALM_PRINT,
			BioTechnology.PALM_VEIN -> true
			else -> false
		}

	/**
	 * Whether [bioSampleData] is a face photo.
	 */
	fun isFacePhoto(bioSampleData: BioSampleData): Boolean
		= bioSampleData.sample?.technology == BioTechnology.FACE

	/**
	 * Converts a z9 domain Sched (basic weekly schedule) to ZK Omni TimeZone.
	 *
	 * @param sched The basic weekly schedule to convert
	 * @param timezoneId The timezone group ID
	 * @param holTypeSlotMap Optional mapping from HOL type unid to device slot (1-3). If null, HolType-specific holiday elements are skipped
	 */
	fun toTimeZone(sched: Sched, timezoneId: Int, holTypeSlotMap: HolTypeSlotMap? = null): z9.drivers.zkteco.omni.om.records.TimeZone {
		SchedHardwareSupport.requireBasicWeeklySched(sched)

		// Group elements by day and holiday index
		val elementsByDay = SchedDay.entries.associateWithTo(mutableMapOf()) { mutableListOf<SchedElement>() }
		// Holiday indices 0..2 stand for device slots 1..3.
		val elementsByHolidayIndex = (0..2).associateWithTo(mutableMapOf()) { mutableListOf<SchedElement>() }

		sched.elements.forEach { element ->
			// Add to day elements
			element.schedDays.forEach { day ->
				elementsByDay[day]?.add(element)
			}

			// Add to holiday elements
			if (element.isHolidays) {
				val holTypes = element.holTypes
				// Elements with no holTypes apply to every slot. Typed elements are dropped
				// entirely when no map is given.
				if (holTypes.isNullOrEmpty()) {
					// Element applies to all holiday types
					// Add to all three index slots
					(0..2).forEach { index ->
						elementsByHolidayIndex[index]?.add(element)
					}
				} else if (holTypeSlotMap != null) {
					// Add to specific holiday index based on mapping
					element.holTypes.forEach { holType ->
						val holTypeUnid = holType.unid ?: return@forEach
						val slot = holTypeSlotMap.getSlot(holTypeUnid)
						if (slot != null) {
							// Map slot (1-3) to index (0-2)
							val index = slot - 1
							// A slot outside 1..3 gives an index with no list, so the element is
							// dropped without a warning.
							elementsByHolidayIndex[index]?.add(element)
						} else {
							logger.warn("${logPrefix}HolType unid=$holTypeUnid not mapped in HolTypeSlotMap, skipping in TimeZone")
						}
					}
				} else {
					logger.debug("${logPrefix}HolTypeSlotMap not provided, skipping HolType-specific holiday elements")
				}
			}
		}

		// Sort each list's elements before encoding the periods
		elementsByDay.values.forEach { list ->
			if (list.size > 1) {
				// getPeriodsForDay and getPeriodsForHolidayIndex keep only the first three
				// elements, so this sort decides which periods reach the device.
				list.sortWith(SchedElementStartComparator())
			}
		}
		elementsByHolidayIndex.values.forEach { list ->
			if (list.size > 1) {
				list.sortWith(SchedElementStartComparator())
			}
		}

		// Encode time periods for each day (max 3 periods per day)
		val (sunTime1, sunTime2, sunTime3) = getPeriodsForDay(elementsByDay, SchedDay.SUN)
		val (monTime1, monTime2, monTime3) = getPeriodsForDay(elementsByDay, SchedDay.MON)
		val (tueTime1, tueTime2, tueTime3) = getPeriodsForDay(elementsByDay, SchedDay.TUES)
		val (wedTime1, wedTime2, wedTime3) = getPeriodsForDay(elementsByDay, SchedDay.WED)
		val (thuTime1, thuTime2, thuTime3) = getPeriodsForDay(elementsByDay, SchedDay.THUR)
		val (friTime1, friTime2, friTime3) = getPeriodsForDay(elementsByDay, SchedDay.FRI)
		val (satTime1, satTime2, satTime3) = getPeriodsForDay(elementsByDay, SchedDay.SAT)

		// Encode holiday time periods (first 3 holiday types)
		val (hol1Time1, hol1Time2, hol1Time3) = getPeriodsForHolidayIndex(elementsByHolidayIndex, 0)
		val (hol2Time1, hol2Time2, hol2Time3) = getPeriodsForHolidayIndex(elementsByHolidayIndex, 1)
		val (hol3Time1, hol3Time2, hol3Time3) = getPeriodsForHolidayIndex(elementsByHolidayIndex, 2)

		return z9.drivers.zkteco.omni.om.records.TimeZone(
			timezoneId = timezoneId,
			sunTime1, sunTime2, sunTime3,
			monTime1, monTime2, monTime3,
			tueTime1, tueTime2, tueTime3,
			wedTime1, wedTime2, wedTime3,
			thuTime1, thuTime2, thuTime3,
			friTime1, friTime2, friTime3,
			satTime1, satTime2, satTime3,
			hol1Time1, hol1Time2, hol1Time3,
			hol2Time1, hol2Time2, hol2Time3,
			hol3Time1, hol3Time2, hol3Time3,
			0, 0
		)
	}

	/**
	 * Encodes a SchedElement's time range to ZK Omni format.
	 * Returns 0 (no time period) if either start or stop is null.
	 */
	private fun encodeTimePeriod(element: SchedElement): Int {
		// An element without start or stop becomes 0, which the device reads as an empty period.
		val start = element.start ?: return 0
		val stop = element.stop ?: return 0

		// Calendar.getInstance() uses the JVM default time zone, not [timeZone]. Hours and minutes
		// are read in that zone.
		val calStart = Calendar.getInstance().apply { time = start }
		val startHour = calStart.get(Calendar.HOUR_OF_DAY)
		val startMinute = calStart.get(Calendar.MINUTE)

		val calStop = Calendar.getInstance().apply { time = stop }
		val stopHour = calStop.get(Calendar.HOUR_OF_DAY)
		val stopMinute = calStop.get(Calendar.MINUTE)

		return z9.drivers.zkteco.omni.om.records.TimeZone.encodeTimePeriod(startHour, startMinute, stopHour, stopMinute)
	}

	/**
	 * Converts a z9 domain Hol to ZK Omni Holiday records.
	 *
	 * Transformation rules:
	 * - If isAllHolTypes: insert 3 records per day (HolidayType 1, 2, 3)
	 * - If !isAllHolTypes: insert 1 record per mapped HolType slot per day
	 * - If isRepeat: Loop = 1 (repeat annually)
	 * - If !isRepeat: Loop = 2 (no repeat)
	 * - numDays: consecutive days (date to date+numDays-1)
	 *
	 * @param hol The holiday to convert
	 * @param holTypeSlotMap Mapping from HOL type unid to device slot (1-3)
	 * @return List of ZK Holiday records
	 * @throws SkipDomainObjectException if hol.date is null or no holiday type applies
	 */
	fun toHolidays(hol: Hol, holTypeSlotMap: HolTypeSlotMap): List<Holiday> {
		val date = hol.date ?: throw SkipDomainObjectException("Holiday has no date")

		// Determine applicable holiday type slots (1-3)
		val holidayTypes: List<Int> = if (hol.isAllHolTypes) {
			// All holiday types: insert 3 records per day (types 1, 2, 3)
			listOf(1, 2, 3)
		} else {
			// Map HolType unids to ZK type slots
			val slots = mutableListOf<Int>()
			hol.holTypes.forEach { holType ->
				val holTypeUnid = holType.unid ?: return@forEach
				val slot = holTypeSlotMap.getSlot(holTypeUnid)
				if (slot != null) {
					slots.add(slot)
				} else {
					logger.warn("${logPrefix}HolType unid=$holTypeUnid not mapped in HolTypeSlotMap, skipping")
				}
			}
			// Two HolTypes mapped to the same slot yield one record per day, not two.
			slots.distinct()
		}

		if (holidayTypes.isEmpty()) {
			throw SkipDomainObjectException("Holiday has no applicable holiday types")
		}

		// Loop: 1 = repeat annually, 2 = no repeat
		val loop = if (hol.isRepeat) Holiday.LOOP_ANNUALLY else Holiday.LOOP_ONCE

		val result = mutableListOf<Holiday>()

		// Calculate day(s) to insert (date, date+1, ..., date+numDays-1)
		val cal = Calendar.getInstance().apply { time = date }
		// numDays of 0 or less adds nothing and returns an empty list without a skip. Calendar.add
		// rolls over month and year ends. Example: numDays 3 with slots [1, 3] gives 6 records.
		repeat(hol.numDays) { dayOffset ->
			if (dayOffset > 0) {
				cal.add(Calendar.DAY_OF_MONTH, 1)
			}

			val year = cal.get(Calendar.YEAR)
			val month = cal.get(Calendar.MONTH) + 1 // Calendar.MONTH is 0-based
			val day = cal.get(Calendar.DAY_OF_MONTH)
			val holidayDate = Holiday.encodeDate(year, month, day)

			// Create Holiday record for each applicable type slot
			holidayTypes.forEach { holidayType ->
				result.add(Holiday(
					holiday = holidayDate,
					holidayType = holidayType,
					loop = loop
				))
			}
		}

		logger.debug("${logPrefix}Converted Hol unid=${hol.unid} to ${result.size} ZK Holiday records")
		return result
	}

	/**
	 * Encodes a date to ZK Omni holiday date format.
	 * For single-day holidays, use: encodeHolidayDate(hol.getDate())
	 */
	fun encodeHolidayDate(date: java.sql.Date): Int {
		val cal = Calendar.getInstance().apply { time = date }
		return Holiday.encodeDate(
			year = cal.get(Calendar.YEAR),
			month = cal.get(Calendar.MONTH) + 1, // Calendar.MONTH is 0-based
			day = cal.get(Calendar.DAY_OF_MONTH)
		)
	}

	/**
	 * Gets the device group for a CredHolder from its CredHolderType via [CredHolderTypeGroupMap].
	 * Returns 0 if no type, map not provided, or type not found.
	 */
	private fun getGroupForCredHolder(credHolder: CredHolder?, credHolderTypeGroupMap: CredHolderTypeGroupMap?): Int {
		if (credHolderTypeGroupMap == null) return 0
		val type = credHolder?.credHolderType ?: return 0
		// A type without a unid, or one not in the map, falls back to group 0.
		return credHolderTypeGroupMap.getGroup(type.unid ?: return 0) ?: 0
	}

	/**
	 * Converts a z9 domain MultiCredDoorAccessRestriction to a ZK Omni MultiMCard.
	 *
	 * Expands element-based counts into a flat groups list (max 5).
	 *
	 * @param restriction The MultiCredDoorAccessRestriction to convert
	 * @param doorId The door ID for this restriction
	 * @param index The multi-card group index
	 * @param credHolderTypeGroupMap Map from CredHolderType.unid to group number
	 * @return MultiMCard with expanded groups
	 * @throws UnconvertableDomainObjectException if restriction cannot be converted
	 */
	fun toMultiMCard(
		restriction: MultiCredDoorAccessRestriction,
		doorId: Int,
		index: Int,
		credHolderTypeGroupMap: CredHolderTypeGroupMap
	): MultiMCard {
		val expandedGroups = mutableListOf<Int>()

		for (element in restriction.elements) {
			val credCount = element.credCount
			// Elements with a zero or negative count add no group.
			if (credCount <= 0) continue

			// noTypeRestriction takes precedence over credHolderType, which takes precedence over
			// credType.
			val groupNumber = if (element.noTypeRestriction == true) {
				logger.warn("${logPrefix}MultiCred noTypeRestriction=true: using group 1 for 'any user'")
				1
			} else {
				val credHolderType = element.credHolderType
				if (credHolderType != null) {
					credHolderTypeGroupMap.getGroup(credHolderType.unid ?: throw UnconvertableDomainObjectException("CredHolderType has no unid"))
						?: throw UnconvertableDomainObjectException("CredHolderType unid=${credHolderType.unid} not assigned a group")
				} else if (element.credType != null) {
					// CredType-based multi-cred is not supported in ZK Omni
					throw UnconvertableDomainObjectException("CredType-based multi-cred is not supported by ZK Omni")
				} else {
					// No type and no credType specified: skip the element
					continue
				}
			}

			// Expand: element with credCount 3 -> [group, group, group]
			repeat(credCount) {
				expandedGroups.add(groupNumber)
			}
		}

		if (expandedGroups.isEmpty()) {
			throw UnconvertableDomainObjectException("MultiCredDoorAccessRestriction has no applicable elements")
		}

		// Checked after expansion, e.g. counts 2 and 4 give 6 entries and are rejected. Groups
		// keep element order.
		if (expandedGroups.size > MultiMCard.MAX_GROUPS) {
			throw UnconvertableDomainObjectException("MultiCredDoorAccessRestriction requires ${expandedGroups.size} users, ZK Omni maximum is 5")
		}

		logger.info("${logPrefix}toMultiMCard: restriction unid=${restriction.unid} -> groups=$expandedGroups")
		return MultiMCard.fromGroups(index, doorId, expandedGroups)
	}

	/**
	 * Builds a WGFormat record for syncing a BinaryFormat to the device.
	 *
	 * Translates the z9 BinaryFormat's field layout into a ZK Omni cardformat string
	 * using WiegandFormatTranslator.
	 *
	 * @param binaryFormat The BinaryFormat to sync
	 * @param formatId The device format ID to assign
	 * @return WGFormat record
	 * @see WiegandFormatTranslator
 */
	fun toWGFormat(binaryFormat: BinaryFormat, formatId: Int): WGFormat {
		val wg = WiegandFormatTranslator.translate(binaryFormat)

		// Translation warnings are logged, but the format is still sent.
		if (wg.warnings.isNotEmpty()) {
			wg.warnings.forEach { warning ->
				logger.warn("${logPrefix}toWGFormat: $warning")
			}
		}

		logger.info("${logPrefix}toWGFormat: ${binaryFormat.name} (${wg.bitLength} bits) -> formatId=$formatId, cardFormat=${wg.cardFormat}")

		return WGFormat(
			formatId = formatId,
			cardFormat = wg.cardFormat,
			formatName = binaryFormat.name
		)
	}

	/**
	 * Extracts periods for a specific day of week.
	 * Returns (period1, period2, period3) tuple, with 0 for missing periods.
	 */
	private fun getPeriodsForDay(elementsByDay: Map<SchedDay, List<SchedElement>>, day: SchedDay): Triple<Int, Int, Int> {
		val elements = elementsByDay[day] ?: emptyList()
		// Elements after the third are dropped silently.
		val periods = elements.take(3).map { encodeTimePeriod(it) }
		return Triple(
			periods.getOrElse(0) { 0 },
			periods.getOrElse(1) { 0 },
			periods.getOrElse(2) { 0 }
		)
	}

	/**
	 * Extracts periods for a specific holiday index.
	 * Returns (period1, period2, period3) tuple, with 0 for missing periods.
	 */
	private fun getPeriodsForHolidayIndex(elementsByHolidayIndex: Map<Int, List<SchedElement>>, index: Int): Triple<Int, Int, Int> {
		val elements = elementsByHolidayIndex[index] ?: emptyList()
		val periods = elements.take(3).map { encodeTimePeriod(it) }
		return Triple(
			periods.getOrElse(0) { 0 },
			periods.getOrElse(1) { 0 },
			periods.getOrElse(2) { 0 }
		)
	}

}
