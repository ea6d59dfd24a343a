package z9.drivers.zkteco.omni

import io.javalin.http.Context
import org.hibernate.Session
import org.joda.time.DateTimeZone
import z9.db.DbFacade
import z9.db.devstatedelta.DataDelta
import z9.drivers.DriverBase
import z9.drivers.zkteco.omni.om.CommaSeparatedFormDataDeserializer
import z9.drivers.zkteco.omni.om.DeviceCmd
import z9.drivers.zkteco.omni.om.records.FirstCardDelete
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.om.dev.ApbMethod
import z9.om.dev.state.DevAspect
import z9.om.dev.types.Door

@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
class ZkOmniDriver : DriverBase() {

    private val MAX_REJECTED_ATTEMPTS: Int

    companion object {
        private var MULTI_CARD_USER_MODE_ENABLED = true
    }

    private fun doHandleDeviceCmd(ctx: Context, session: Session, door: Door, doorState: DoorState, logPrefix: String) {
        val body = ctx.body()
        logger.info("${logPrefix}doHandleDeviceCmd: $body")
        val lines = body.split("\r?\n".toRegex())
        val resultLines = mutableListOf<String>()
        var prevDeviceCmd: DeviceCmd? = null
        lines.filter{ !it.isBlank() }.forEach { line ->
            if (line.startsWith("ID=")) {
                val parsed = try {
                    DeviceCmd.parse(line)
                } catch (e: Exception) {
                    logger.warn("${logPrefix}doHandleDeviceCmd: offending line: $line")
                    logger.warn("${logPrefix}doHandleDeviceCmd: failed to parse line: $e", e)
                    ctx.status(400).result("Invalid body")
                    return
                }
                if (parsed.returnValue != 0) {
                    logger.warn("${logPrefix}doHandleDeviceCmd: $parsed")
                } else {
                    logger.info("${logPrefix}doHandleDeviceCmd: $parsed")
                }
                val syncUpdateSpec = synchronized(doorState.syncUpdateSpecsByCommandId) {
                    doorState.syncUpdateSpecsByCommandId.remove(parsed.commandId)
                }
                if (syncUpdateSpec == null) {
                    if (doorState.untrackedCommandIds().remove(parsed.commandId)) {
                        // Expected: an untracked command whose result we don't record against any object.
                    } else {
                        logger.warn("${logPrefix}doHandleDeviceCmd: no syncUpdateSpec for commandId=${parsed.commandId}")
                    }
                } else if (parsed.returnValue != 0) {
                    // The controller rejected this object's command (Return != 0). Do NOT mark
                    // it synced, so it is retried on the next poll. Once noteRejection reports
                    // it as parked (after MAX_REJECTED_ATTEMPTS), it is no longer re-sent until
                    // it changes or the door is resynced.
                    val objType = syncUpdateSpec.objType
                    val objUnid = syncUpdateSpec.objUnid
                    val nowParked = doorState.noteRejection(
                        objType, objUnid, syncUpdateSpec.objVersion, parsed.returnValue,
                        MAX_REJECTED_ATTEMPTS)
                    logger.warn("${logPrefix}doHandleDeviceCmd: device rejected commandId=${parsed.commandId} " +
                        "(${parsed.commandType}) for ${syncUpdateSpec.objType} unid=${syncUpdateSpec.objUnid} " +
                        "with ${zkOmniReturnCodeText(parsed.returnValue)}; sync state NOT advanced" +
                        (if (nowParked) "; parked, it will not be re-sent until it changes or the door is resynced"
                         else "; will retry on the next poll"))
                    if (nowParked) {
                        raiseRejectionParkedEvt(session, door, doorState, logPrefix, syncUpdateSpec, parsed.returnValue)
                    }
                } else {
                    logger.info("${logPrefix}doHandleDeviceCmd: syncUpdateSpec for commandId=${parsed.commandId}: $syncUpdateSpec")
                    // An accepted result clears any rejection tracking for this object.
                    doorState.clearRejection(syncUpdateSpec.objType, syncUpdateSpec.objUnid)
                    DbFacade.beginTransactionIfNotActive(session)
                    doorState.syncStateTracker.execute(session, syncUpdateSpec)
                }
                if (parsed.commandType == "UPGRADE") {
                    handleUpgradeResult(session, door, doorState, logPrefix, parsed)
                }
                val resultLine = "ID=${parsed.commandId}&Return=${parsed.returnValue}&CMD=${parsed.commandType}"
                if (parsed.returnValue != 0) {
                    logger.warn("${logPrefix}doHandleDeviceCmd: $resultLine")
                } else {
                    logger.info("${logPrefix}doHandleDeviceCmd: $resultLine")
                }
                resultLines.add(resultLine)
                prevDeviceCmd = parsed
                return@forEach
            }
            logger.info("prevDeviceCmd: $prevDeviceCmd")
            logger.info("non-command-response line: $line")
            when (prevDeviceCmd?.commandType) {
                "GET OPTIONS" -> {
                    doHandleGetOptionsResult(line, ctx, session, door, doorState, logPrefix)
                }
                else -> {}
            }

        }
        val result = resultLines.joinToString("\r\n\r\n\r\n")
        logger.info("${logPrefix}doHandleDeviceCmd: responding with $result")
        ctx.status(200).result(result)
    }

    private fun doHandlePostQueryData(ctx: Context, session: Session, door: Door, doorState: DoorState, logPrefix: String) {
        if (ctx.queryParam("type") == "tabledata") {
            doHandlePostQueryData_TableData(ctx, session, doorState, logPrefix, ctx.queryParam("tablename"))
            return
        }
        val body = ctx.body()
        logger.info("${logPrefix}doHandlePostQueryData: $body")
        doHandleGetOptionsResult(body, ctx, session, door, doorState, logPrefix)
        val result = "OK"
        logger.info("${logPrefix}doHandlePostQueryData: responding with $result")
        ctx.status(200).result(result)
    }

    private fun doHandleGetOptionsResult(body: String, ctx: Context, session: Session, door: Door, doorState: DoorState, logPrefix: String) {
        val deserializer = CommaSeparatedFormDataDeserializer()
        val properties = try {
            deserializer.deserialize(body)
        } catch (e: Exception) {
            logger.warn("${doorState.logPrefix}doHandleGetOptionsResult: Unable to deserialize form data: $e", e)
            throw e
        }
        val firmwareVersion = properties["FirmVer"]
        val machineTz = properties["MachineTZ"]
        val daylightSavingsTimesOn = properties["DaylightSavingTimeOn"]
        val daylightSavingsTimeMode = properties["DLSTMode"]

        // Compute the current desired parameters from the door
        val doorTimeZone = DbFacade.getTimeZone(door, DateTimeZone.getDefault().id)
        val dateTimeZone = DateTimeZone.forID(doorTimeZone)
        val standardOffset = dateTimeZone.getStandardOffset(System.currentTimeMillis())
        val ignoreDaylightSavings = door.ignoreDaylightSavings ?: false

        logger.info("${logPrefix}doHandleGetOptionsResult: doorTimeZone=$doorTimeZone, standardOffset=$standardOffset, ignoreDaylightSavings=$ignoreDaylightSavings, " +
            "reported MachineTZ=$machineTz DaylightSavingTimeOn=$daylightSavingsTimesOn DLSTMode=$daylightSavingsTimeMode")

        var setOptionsCommandParam = ""
        val targetMachineTz = doorState.domain2ZkOmni.formatTimeZoneOffset(standardOffset)
        val targetDaylightSavingsTimesOn = if (ignoreDaylightSavings) "0" else "1"

        if (machineTz != targetMachineTz) {
            logger.info("${logPrefix}doHandleGetOptionsResult: MachineTZ needs to be updated $machineTz->$targetMachineTz")
            if (setOptionsCommandParam.length > 0) {
                setOptionsCommandParam += ","
            }
            setOptionsCommandParam += "MachineTZ=$targetMachineTz"
        } else {
            logger.info("${logPrefix}doHandleGetOptionsResult: MachineTZ is already correct: $machineTz")
        }
        if (daylightSavingsTimesOn != targetDaylightSavingsTimesOn) {
            logger.info("${logPrefix}doHandleGetOptionsResult: DaylightSavingTimeOn needs to be updated $daylightSavingsTimesOn->${targetDaylightSavingsTimesOn}")
            if (setOptionsCommandParam.length > 0) {
                setOptionsCommandParam += ","
            }
            setOptionsCommandParam += "DaylightSavingTimeOn=$targetDaylightSavingsTimesOn"
        } else {
            logger.info("${logPrefix}doHandleGetOptionsResult: DaylightSavingTimeOn is already correct: $daylightSavingsTimesOn")
        }

        // Door1InTimeAPB - timed anti-passback duration; only used for door-level timed APB
        // (defaulting to 60), otherwise 0
        val door1InTimeApb = properties["Door1InTimeAPB"]
        val apbConfig = door.doorConfig?.apbConfig
        val targetApbDuration = if (apbConfig != null && apbConfig.apbMethod == ApbMethod.DOOR && (apbConfig.apbTimed ?: false)) {
            apbConfig.apbTimedDuration ?: 60
        } else {
            0
        }
        val targetApbDurationStr = targetApbDuration.toString()

        if (door1InTimeApb != targetApbDurationStr) {
            logger.info("${logPrefix}doHandleGetOptionsResult: Door1InTimeAPB needs to be updated $door1InTimeApb->${targetApbDurationStr}")
            if (setOptionsCommandParam.length > 0) {
                setOptionsCommandParam += ","
            }
            setOptionsCommandParam += "Door1InTimeAPB=$targetApbDurationStr"
        } else {
            logger.info("${logPrefix}doHandleGetOptionsResult: Door1InTimeAPB is already correct: $door1InTimeApb")
        }

        // MulCardUserFunOn - Multi-user mode
        val mulCardUserFunOn = properties["MulCardUserFunOn"]
        val targetMulCardUserFunOn = if (MULTI_CARD_USER_MODE_ENABLED) "1" else "0"

        if (mulCardUserFunOn != targetMulCardUserFunOn) {
            logger.info("${logPrefix}doHandleGetOptionsResult: MulCardUserFunOn needs to be updated $mulCardUserFunOn->${targetMulCardUserFunOn}")
            if (setOptionsCommandParam.length > 0) {
                setOptionsCommandParam += ","
            }
            setOptionsCommandParam += "MulCardUserFunOn=$targetMulCardUserFunOn"
        } else {
            logger.info("${logPrefix}doHandleGetOptionsResult: MulCardUserFunOn is already correct: $mulCardUserFunOn")
        }

        // Multi-Card Open Door settings
        val door1MultiCardOpenDoor = properties["Door1MultiCardOpenDoor"]
        val multiCredRestriction = door.doorConfig?.multiCredDoorAccessRestriction
        val multiCardEnabled = multiCredRestriction != null
        val targetMultiCardOpenDoor = if (multiCardEnabled) "1" else "0"

        logger.info("${logPrefix}doHandleGetOptionsResult: multiCredRestriction=${multiCredRestriction?.unid}, multiCardEnabled=$multiCardEnabled, " +
            "reported Door1MultiCardOpenDoor=$door1MultiCardOpenDoor")

        if (door1MultiCardOpenDoor != targetMultiCardOpenDoor) {
            logger.info("${logPrefix}doHandleGetOptionsResult: Door1MultiCardOpenDoor needs to be updated $door1MultiCardOpenDoor->${targetMultiCardOpenDoor}")
            if (setOptionsCommandParam.length > 0) {
                setOptionsCommandParam += ","
            }
            setOptionsCommandParam += "Door1MultiCardOpenDoor=$targetMultiCardOpenDoor"
        } else {
            logger.info("${logPrefix}doHandleGetOptionsResult: Door1MultiCardOpenDoor is already correct: $door1MultiCardOpenDoor")
        }

        // Build multi-card mappings if enabled
        if (multiCardEnabled && multiCredRestriction != null) {
            buildMultiCardMappings(doorState, multiCredRestriction, session, logPrefix)
        } else {
            // Clear mappings if multi-card is disabled
            doorState.credHolderTypeGroupMap.clear()
        }

        // Door1FirstCardOpenDoor - First-card unlock (首卡开门制) settings
        val door1FirstCardOpenDoor = properties["Door1FirstCardOpenDoor"]
        val defaultDoorMode = door.doorConfig?.defaultDoorMode
        val firstCardEnabled = defaultDoorMode?.firstCredUnlock == true
        val targetFirstCardOpenDoor = if (firstCardEnabled) "1" else "0"

        logger.info("${logPrefix}doHandleGetOptionsResult: defaultDoorMode.firstCredUnlock=${defaultDoorMode?.firstCredUnlock}, " +
            "firstCardEnabled=$firstCardEnabled, reported Door1FirstCardOpenDoor=$door1FirstCardOpenDoor")

        if (door1FirstCardOpenDoor != targetFirstCardOpenDoor) {
            logger.info("${logPrefix}doHandleGetOptionsResult: Door1FirstCardOpenDoor needs to be updated $door1FirstCardOpenDoor->${targetFirstCardOpenDoor}")
            if (setOptionsCommandParam.length > 0) {
                setOptionsCommandParam += ","
            }
            setOptionsCommandParam += "Door1FirstCardOpenDoor=$targetFirstCardOpenDoor"
        } else {
            logger.info("${logPrefix}doHandleGetOptionsResult: Door1FirstCardOpenDoor is already correct: $door1FirstCardOpenDoor")
        }

        // Manage first-card access records if enabled
        if (firstCardEnabled) {
            buildFirstCardRecords(doorState, door, session, logPrefix)
        } else {
            // Clear any existing first-card records when disabled
            // Build a delete-all command for first-card
            val commandBuilder = CommandBuilder(doorState.commandId, logPrefix)
            commandBuilder.delete(FirstCardDelete.ALL)
            val commandsStr = commandBuilder.build()
            if (commandsStr.length > 0) {
                doorState.pendingFirstCardCommands = commandsStr
                doorState.commandId = commandBuilder.commandId
                logger.info("${logPrefix}doHandleGetOptionsResult: Built delete-all command for first-card (disabled)")
            }
        }

        if (setOptionsCommandParam.length > 0) {
            logger.info("${logPrefix}doHandleGetOptionsResult: setting pendingSetOptionsCommand using: $setOptionsCommandParam")
            val command = SetOptionsCommand(0, setOptionsCommandParam)
            doorState.pendingSetOptionsCommand = command
        }
        if (firmwareVersion != null) {
            dbFacade.changeDevAspectState(
                    doorState.logPrefix,
                    session,
                    doorState.doorRef.unid,
                    DataDelta(DevAspect.SOFTWARE_VERSION, firmwareVersion))
        }
    }

}
