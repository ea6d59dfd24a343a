/*
 * Accumulates numbered table commands for a device and joins them into one text payload. Each
 * public update, delete or query call turns its input into a record, logs it with logPrefix, takes
 * the current commandId and then increments it, and appends the command to commands. Call order
 * therefore fixes both the ids and the order in the payload. build reads that list without
 * clearing it.
 */
package z9.drivers.zkteco.omni

import org.apache.logging.log4j.Logger
import z9.drivers.zkteco.omni.om.records.BioDataApiUpdate
import z9.drivers.zkteco.omni.om.records.BioDataDelete
import z9.drivers.zkteco.omni.om.records.BioPhotoApiUpdate
import z9.drivers.zkteco.omni.om.records.BioPhotoDelete
import z9.drivers.zkteco.omni.om.records.ExtUserDelete
import z9.drivers.zkteco.omni.om.records.FirstCard
import z9.drivers.zkteco.omni.om.records.FirstCardDelete
import z9.drivers.zkteco.omni.om.records.Holiday
import z9.drivers.zkteco.omni.om.records.HolidayDelete
import z9.drivers.zkteco.omni.om.records.MulCardUser
import z9.drivers.zkteco.omni.om.records.MulCardUserDelete
import z9.drivers.zkteco.omni.om.records.MultiMCard
import z9.drivers.zkteco.omni.om.records.MultiMCardDelete
import z9.drivers.zkteco.omni.om.records.RecordSerializer
import z9.drivers.zkteco.omni.om.records.TemplateV10ApiUpdate
import z9.drivers.zkteco.omni.om.records.TemplateV10Delete
import z9.drivers.zkteco.omni.om.records.TimeZone
import z9.drivers.zkteco.omni.om.records.TimeZoneDelete
import z9.drivers.zkteco.omni.om.records.User
import z9.drivers.zkteco.omni.om.records.UserAuthorizeDelete
import z9.drivers.zkteco.omni.om.records.UserDelete
import z9.drivers.zkteco.omni.om.records.UserTuple
import z9.drivers.zkteco.omni.om.records.WGFormat
import z9.drivers.zkteco.omni.om.records.WGFormatDelete
import z9.util.UnobfuscatedLoggerFactory

private val logger: Logger = UnobfuscatedLoggerFactory.getLogger(CommandBuilder::class.java, "z9.drivers.zkteco.omni", "CommandBuilder")

/**
 * build places this between commands and also after the last one.
 */
const val RECORD_SEPARATOR = "\r\n\r\n\r\n"

/**
 * Group 1 is the field name and group 2 its value, which runs up to the next tab, CR or LF, so the
 * neighbouring fields are left intact.
 */
private val BIG_PAYLOAD_FIELD_RE = Regex("""(Content|Template|Tmp)=([^\t\r\n]*)""")

// Replaces large payload field values with their length so logs stay readable.
fun truncateBigPayloadsForLogging(s: String): String =
        s.replace(BIG_PAYLOAD_FIELD_RE) { mr -> "${mr.groupValues[1]}=<${mr.groupValues[2].length} chars>" }

/**
 * commandId is the next id to hand out, and it is public and mutable, so its value after the calls
 * shows where numbering continues.
 */
class CommandBuilder(var commandId: Int, var logPrefix: String) {
    private val recordSerializer = RecordSerializer()
    /**
     * Only the templatev10 delete uses this second serializer, which is built with true.
     */
    private val recordSerializerOmittingNulls = RecordSerializer(true)
    val commands = mutableListOf<TableRecordCommand>()

    /**
     * Produces three commands with consecutive ids, in the order user, extuser, userauthorize.
     * Each command is also appended to commands, so the returned list duplicates the tail of that
     * list.
     */
    fun update(o: UserTuple): MutableList<TableRecordCommand> {
        return listOf(
                update("user", o.user),
                update("extuser", o.extUser),
                update("userauthorize", o.userAuthorize)
        ).toMutableList()
    }

    fun update(o: User) = update("user", o)

    fun delete(o: UserDelete) = delete("user", o)

    fun delete(o: UserAuthorizeDelete) = delete("userauthorize", o)

    fun delete(o: ExtUserDelete) = delete("extuser", o)

    fun update(o: TemplateV10ApiUpdate) = update("templatev10", o)

    fun delete(o: TemplateV10Delete) = delete("templatev10", o, recordSerializerOmittingNulls)

    fun update(o: BioPhotoApiUpdate) = update("biophoto", o)

    fun delete(o: BioPhotoDelete) = delete("biophoto", o)

    fun update(o: BioDataApiUpdate) = update("biodata", o)

    fun delete(o: BioDataDelete) = delete("biodata", o)

    fun update(o: TimeZone) = update("timezone", o)

    /**
     * A null timezoneId throws before any id is consumed or any command is added.
     */
    fun delete(o: TimeZoneDelete) =
            when (o.timezoneId) {
                null -> throw IllegalArgumentException("timezoneId is required for delete")
                else -> delete("timezone", o)
            }

    fun update(o: Holiday) = update("holiday", o)

    fun delete(o: HolidayDelete) = delete("holiday", o)

    fun update(o: MultiMCard) = update("multimcard", o)

    fun delete(o: MultiMCardDelete) = delete("multimcard", o)

    fun update(o: MulCardUser) = update("mulcarduser", o)

    fun delete(o: MulCardUserDelete) = delete("mulcarduser", o)

    fun update(o: FirstCard) = update("firstcard", o)

    /**
     * The record comes from toRecord rather than a serializer, but the id, log and append steps
     * match the private delete.
     */
    fun delete(o: FirstCardDelete): TableRecordCommand {
        val record = o.toRecord()
        logger.info("${logPrefix}delete firstcard: $o")
        val toDelete = TableRecordCommand(
                commandId++,
                "DELETE",
                "firstcard",
                record
        )
        commands.add(toDelete)
        return toDelete
    }

    fun update(o: WGFormat) = update("wgformat", o)

    fun delete(o: WGFormatDelete) = delete("wgformat", o)

    /**
     * commandId++ hands out the current value and then advances it. With commandId 5, this command
     * gets id 5 and the next call gets 6.
     */
    private fun update(dataTableName: String, o: Any): TableRecordCommand {
        val record = recordSerializer.serialize(o)
        logger.info("${logPrefix}update $dataTableName: $o")
        val toUpdate = TableRecordCommand(
                commandId++,
                "UPDATE",
                dataTableName,
                record
        )
        commands.add(toUpdate)
        return toUpdate
    }

    /**
     * The standard serializer is used unless the caller passes another, as the templatev10 delete
     * does.
     */
    private fun delete(
            dataTableName: String,
            o: Any,
            serializer: RecordSerializer = recordSerializer
    ): TableRecordCommand {
        val record = serializer.serialize(o)
        logger.info("${logPrefix}delete $dataTableName: $o")
        val toDelete = TableRecordCommand(
                commandId++,
                "DELETE",
                dataTableName,
                record
        )
        commands.add(toDelete)
        return toDelete
    }

    /**
     * The whole selector sits in the table-name slot, asking for all fields with no filter, and
     * the record is empty.
     */
    fun query(tableName: String): TableRecordCommand {
        logger.info("${logPrefix}query $tableName")
        val toQuery = TableRecordCommand(
                commandId++,
                "QUERY",
                "tablename=$tableName,fielddesc=*,filter=*",
                "",
        )
        commands.add(toQuery)
        return toQuery
    }

    /**
     * With no commands this returns an empty string, not a lone separator. Two commands A and B
     * give A, separator, B, separator. The list is not cleared, so a second call emits the same
     * commands again.
     */
    fun build(): String {
        if (commands.isEmpty()) {
            return ""
        }

        val commandResults = commands.map { it.toCommandString() }

        return commandResults.joinToString(RECORD_SEPARATOR) + RECORD_SEPARATOR
    }
}
