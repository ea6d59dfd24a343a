package z9.drivers.zkteco.omni

import io.javalin.http.Context
import org.hibernate.Session
import z9.db.DbFacade
import z9.db.devstatedelta.ActivityStateDelta
import z9.db.devstatedelta.BatteryStateDelta
import z9.db.devstatedelta.DevAspectStateDelta
import z9.db.devstatedelta.ExternalStateDelta
import z9.db.devstatedelta.PowerStateDelta
import z9.db.devstatedelta.TamperStateDelta
import z9.drivers.DriverBase
import z9.drivers.SkipDomainObjectException
import z9.drivers.UnconvertableDomainObjectException
import z9.drivers.zkteco.omni.om.ClientConfiguration
import z9.drivers.zkteco.omni.om.PropertiesSerializer
import z9.drivers.zkteco.omni.om.records.RealTimeState
import z9.drivers.zkteco.omni.om.records.RecordDeserializer
import z9.drivers.zkteco.omni.om.records.RtLog
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.om.dev.state.ActivityState
import z9.om.dev.state.BatteryState
import z9.om.dev.state.DevAspect
import z9.om.dev.state.PowerState
import z9.om.dev.state.TamperState
import z9.om.dev.types.Door
import z9.presentation.SoftwareVersion
import z9.util.Bytes
import z9.util.Logging

@NoObfuscate(reason=NoObfuscateReason.REFLECTION)
class ZkOmniDriver : DriverBase() {

    private val propertiesSerializer = PropertiesSerializer()

    private val recordDeserializer = RecordDeserializer()

    private fun doHandlePush(ctx: Context, session: Session, door: Door, doorState: DoorState, logPrefix: String) {

        logger.info("${logPrefix}doHandlePush")

        // Generate a session id and stash it in the `DoorState`
        doorState.sessionId = generateSessionId(doorState)

        val response = ClientConfiguration(
            SoftwareVersion.VERSION,
            getServerName(),
            30,
            30,
            "00:00;03:00;06:00;09:00;12:00;15:00;18:00;21:00",
            2,
            "User Transaction",
            1,
            doorState.sessionId!!,
            10
        )

        reportOnline(doorState, session)

        val result = propertiesSerializer.serialize(response)

        logger.info("${logPrefix}doHandlePush: $result")

        ctx.status(200)
            .result(result)
    }

    private fun doHandleGetTableRequest(ctx: Context, session: Session, door: Door, doorState: DoorState, logPrefix: String, table: String, dataTableName: String?) {
        logger.info("${logPrefix}doHandleGetTableRequest: table=$table dataTableName=$dataTableName")

        if (table == "tabledata") {
            doHandleGetTableRequest_TableData(ctx, session, door, doorState, logPrefix, dataTableName)
        } else {
            logger.warn("${logPrefix}doHandleGetTableRequest: Unknown/unsupported table=$table, ignoring and responding with 200")
            ctx.status(200)
        }
    }

    private fun doHandlePostTableRequest(ctx: Context, session: Session, door: Door, doorState: DoorState, logPrefix: String, table: String, dataTableName: String?) {
        logger.info("${logPrefix}doHandlePostTableRequest: table=$table dataTableName=$dataTableName")

        if (table == "tabledata") {

            if (dataTableName == null) {
                // Warn and ignore
                logger.warn("${logPrefix}doHandlePostTableRequest: Missing dataTableName, ignoring and responding with 200")
                ctx.status(200)
                return
            }

            doHandlePostTableRequest_TableData(ctx, session, door, doorState, logPrefix, dataTableName)

        } else if (table == "options") {
            doHandlePostTableRequest_Options(ctx, session, door, doorState, logPrefix)
        } else if (table == "ATTLOG") {
            val pushver = ctx.queryParam("pushver")
            val deviceType = "att"
            reportUnsupportedProtocolMode(session, door, logPrefix, door.externalId ?: "", deviceType, pushver, "doHandlePostTableRequest")
            doHandlePostTableRequest_AttLog(ctx, session, door, doorState, logPrefix)
        } else if (table == "OPERLOG") {
            val pushver = ctx.queryParam("pushver")
            val deviceType = "att"
            reportUnsupportedProtocolMode(session, door, logPrefix, door.externalId ?: "", deviceType, pushver, "doHandlePostTableRequest")
            doHandlePostTableRequest_OperLog(ctx, session, door, doorState, logPrefix)
        } else if (table == "rtlog") {
            doHandlePostTableRequest_RealTimeLog(ctx, session, door, doorState, logPrefix)
        } else if (table == "rtstate") {
            doHandlePostTableRequest_RealTimeState(ctx, session, door, doorState, logPrefix)
        } else {
            logger.warn("${logPrefix}doHandlePostTableRequest: Unknown/unsupported table=$table, ignoring and responding with 200 and OK")
            ctx.status(200)
                .result("OK")
        }
    }

    private fun doHandleGetTableRequest_TableData(ctx: Context, session: Session, door: Door, doorState: DoorState, logPrefix: String, dataTableName: String?) {
        logger.info("${logPrefix}doHandleGetTableRequest_TableData: dataTableName=$dataTableName - TODO")
        // TODO doHandleGetTableRequest_TableData
        ctx.status(200)
    }

    private fun doHandlePostTableRequest_RealTimeLog(ctx: Context, session: Session, door: Door, doorState: DoorState, logPrefix: String) {
        logger.info("${logPrefix}doHandlePostTableRequest_RealTimeLog")

        val body = ctx.body()

        val rtLog: RtLog
        try {
            rtLog = recordDeserializer.deserialize(body, RtLog::class)
        } catch (e: Exception) {
            logger.warn("${logPrefix}doHandlePostTableRequest_RealTimeLog: Offending RtLog body: $body")
            logger.warn("${logPrefix}doHandlePostTableRequest_RealTimeLog: Unable to deserialize RtLog: $e", e)
            ctx.status(400)
            return
        }

        logger.info("${logPrefix}doHandlePostTableRequest_RealTimeLog: $rtLog")

        // Extract the information we need; convert to evts
        val doorState_ = doorState
        if (doorState_ == null) {
            logger.warn("${logPrefix}doHandlePostTableRequest_RealTimeLog: no DoorState")
            ctx.status(404)
            return
        }
        val door_ = session.get(Door::class.java, doorState_.doorRef.unid)
        if (door_ == null) {
            logger.warn("${logPrefix}doHandlePostTableRequest_RealTimeLog: no Door")
            ctx.status(404)
            return
        }
        val evtBuilders = try {
            doorState_.domain2ZkOmni.toEvtBuilders(rtLog, session, door_, doorState_.accountRef)
        } catch (e: SkipDomainObjectException) {
            logger.info("${logPrefix}doHandlePostTableRequest_RealTimeLog: $e")
            listOf()
        } catch (e: UnconvertableDomainObjectException) {
            logger.info("${logPrefix}doHandlePostTableRequest_RealTimeLog: $e")
            listOf()
        } catch (e: Exception) {
            logger.warn("${logPrefix}doHandlePostTableRequest_RealTimeLog: $e")
            listOf()
        }

        // Log and store the evts
        for (evtBuilder in evtBuilders) {
            if (DbFacade.ignoreBasedOnConfig(evtBuilder, door_)) {
                continue
            }

            val evt = dbFacade.saveEvtIfNotDuplicate(logPrefix, session, evtBuilder)
            if (evt != null) {
                logger.info("${logPrefix}doHandlePostTableRequest_RealTimeLog: ${Logging.evtToString(evt)}")
            }
        }

        val result = "OK"

        logger.info("${logPrefix}doHandlePostTableRequest_RealTimeLog: $result")

        ctx.status(200)
            .result(result)
    }

    private fun doHandlePostTableRequest_RealTimeState(ctx: Context, session: Session, door: Door, doorState: DoorState, logPrefix: String) {
        logger.info("${logPrefix}doHandlePostTableRequest_RealTimeState")

        val body = ctx.body()

        val lines = body.split(Regex("\r?\n"))
        lines.forEach { logger.info(" $it") }
        val mostRecentLine = lines.lastOrNull()

        if (mostRecentLine == null) {
            logger.info("${logPrefix}doHandlePostTableRequest_RealTimeState: no lines")
        } else {
            logger.info("${logPrefix}doHandlePostTableRequest_RealTimeState: $mostRecentLine")

            // Deserialize into a `RealTimeState`
            val realTimeState: RealTimeState
            try {
                realTimeState = recordDeserializer.deserialize(body, RealTimeState::class)
            } catch (e: Exception) {
                logger.warn("${logPrefix}doHandlePostTableRequest_RealTimeState: Offending RealTimeState line: $mostRecentLine")
                logger.warn("${logPrefix}doHandlePostTableRequest_RealTimeState: Unable to deserialize RealTimeState: $e", e)
                ctx.status(400)
                return
            }

            logger.info("${logPrefix}doHandlePostTableRequest_RealTimeState: $realTimeState")

            // Parse the `alarm` attribute of the `RealTimeState`, which is a hex string, into a byte array
            val alarm = realTimeState.alarm
            val alarmBytes: ByteArray? = try {
                Bytes.fromHexString(alarm)
            } catch (e: Exception) {
                logger.warn("${logPrefix}doHandlePostTableRequest_RealTimeState: Invalid alarm: $alarm")
                null
            }
            // Only the first byte is used; an alarm shorter than 8 bytes is treated as invalid
            val alarmByte0: Byte? = if (alarmBytes == null) {
                null
            } else if (alarmBytes.size >= 8) {
                alarmBytes[0]
            } else {
                logger.warn("${logPrefix}doHandlePostTableRequest_RealTimeState: Invalid alarm: $alarm")
                null
            }
            if (alarmByte0 != null) {
                logger.info("${logPrefix}doHandlePostTableRequest_RealTimeState: alarmByte0=$alarmByte0")

                // Decode the bits of the alarm as device aspect state deltas
                val forcedOpen = alarmByte0.toInt() and (1 shl 0) != 0
                val tamper = alarmByte0.toInt() and (1 shl 1) != 0
                val duressPin = alarmByte0.toInt() and (1 shl 2) != 0
                val duressFingerprint = alarmByte0.toInt() and (1 shl 3) != 0
                val heldOpen = alarmByte0.toInt() and (1 shl 4) != 0
                val mainsPowerFailure = alarmByte0.toInt() and (1 shl 5) != 0
                val batteryPowerFailure = alarmByte0.toInt() and (1 shl 6) != 0
                val readerDisassembly = alarmByte0.toInt() and (1 shl 7) != 0
                val logPrefix_ = doorState.logPrefix
                val unid = doorState.doorRef.unid
                dbFacade.changeDevAspectState(logPrefix_, session, unid,
                    ActivityStateDelta(DevAspect.DOOR_FORCED, if (forcedOpen) ActivityState.ACTIVE else ActivityState.INACTIVE ),
                    ActivityStateDelta(DevAspect.DOOR_HELD, if (heldOpen) ActivityState.ACTIVE else ActivityState.INACTIVE ),
                    TamperStateDelta(if (tamper) TamperState.TAMPER else TamperState.NORMAL),
                    PowerStateDelta(if (mainsPowerFailure) PowerState.OFF_PRIMARY_POWER else PowerState.PRIMARY_POWER),
                    BatteryStateDelta(if (batteryPowerFailure) BatteryState.BATTERY_FAIL else BatteryState.BATTERY_OK),
                    TamperStateDelta(DevAspect.SECONDARY_TAMPER, if (readerDisassembly) TamperState.TAMPER else TamperState.NORMAL),
                    ExternalStateDelta(DevAspect.EXTERNAL_0, if (duressPin) { if (duressFingerprint) { "Duress PIN | Fingerprint" } else { "Duress PIN" } } else { if (duressFingerprint) { "Duress Fingerprint" } else { null } })
                )
            }

            // Parse the `sensor` attribute of the `RealTimeState`, which is a hex string, into a byte array
            var sensorByte0: Byte?
            try {
                sensorByte0 = Bytes.fromHexString(realTimeState.sensor).getOrNull(0)
            } catch (e: Exception) {
                logger.warn("${logPrefix}doHandlePostTableRequest_RealTimeState: Invalid sensor: ${realTimeState.sensor}")
                sensorByte0 = null
            }
            // Similarly for the `relay` attribute of the `RealTimeState`, from which we extract the `lockReleased` flag
            var relayByte0: Byte?
            try {
                relayByte0 = Bytes.fromHexString(realTimeState.relay).getOrNull(0)
            } catch (e: Exception) {
                logger.warn("${logPrefix}doHandlePostTableRequest_RealTimeState: Invalid relay: ${realTimeState.relay}")
                relayByte0 = null
            }
            if ((sensorByte0 != null) || (relayByte0 != null)) {
                // Decode the bits of the `sensor` and `relay` bytes as device aspect state deltas
                val doorOpen = if (sensorByte0 != null) { sensorByte0.toInt() and (1 shl 0) != 0 } else { null }
                val lockReleased = if (relayByte0 != null) { relayByte0.toInt() and (1 shl 0) != 0 } else { null }
                logger.info("${logPrefix}doHandlePostTableRequest_RealTimeState: sensor=${realTimeState.sensor} -> doorOpen=$doorOpen, relay=${realTimeState.relay} -> lockReleased=$lockReleased")
                val deltas = arrayListOf<DevAspectStateDelta>()
                if (doorOpen != null) {
                    deltas += ActivityStateDelta(DevAspect.DOOR_OPEN, if (doorOpen) ActivityState.ACTIVE else ActivityState.INACTIVE)
                }
                if (lockReleased != null) {
                    deltas += ActivityStateDelta(DevAspect.DOOR_UNLOCKED, if (lockReleased) ActivityState.ACTIVE else ActivityState.INACTIVE)
                }
                if (deltas.isNotEmpty()) {
                    val logPrefix_ = doorState.logPrefix
                    val unid = doorState.doorRef.unid
                    dbFacade.changeDevAspectState(logPrefix_, session, unid, *deltas.toTypedArray())
                }
            }
        }

        logger.info("${logPrefix}doHandlePostTableRequest_RealTimeState: $body")

        val result = "OK"

        logger.info("${logPrefix}doHandlePostTableRequest_RealTimeState: $result")

        ctx.status(200)
            .result(result)
    }

    private fun doHandlePostTableRequest_OperLog(ctx: Context, session: Session, door: Door, doorState: DoorState, logPrefix: String) {
        logger.info("${logPrefix}doHandlePostTableRequest_OperLog")

        val body = ctx.body()

        val lines = body.split(Regex("\r?\n"))
        lines.forEach { logger.info(" $it") }

        // TODO process lines
        logger.info("${logPrefix}doHandlePostTableRequest_OperLog: $body")

        val result = "OK"

        logger.info("${logPrefix}doHandlePostTableRequest_OperLog: $result")

        ctx.status(200)
            .result(result)
    }

    private fun doHandlePostTableRequest_AttLog(ctx: Context, session: Session, door: Door, doorState: DoorState, logPrefix: String) {
        logger.info("${logPrefix}doHandlePostTableRequest_AttLog")

        val body = ctx.body()

        val lines = body.split(Regex("\r?\n"))
        lines.forEach { logger.info(" $it") }

        // TODO process lines
        logger.info("${logPrefix}doHandlePostTableRequest_AttLog: $body")

        val result = "OK"

        logger.info("${logPrefix}doHandlePostTableRequest_AttLog: $result")

        ctx.status(200)
            .result(result)
    }
}
