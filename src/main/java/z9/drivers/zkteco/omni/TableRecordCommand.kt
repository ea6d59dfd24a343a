/*
 * Converts table record commands to and from "C:<id>:DATA <operation> <table> <record>" text.
 */
package z9.drivers.zkteco.omni

import java.text.ParseException

data class TableRecordCommand(val commandId: Int, val operation: String, val tableName: String, val record: String) : Command {

    /**
     * An empty record drops the trailing space.
     */
    override fun toCommandString(): String =
        if (record.isEmpty()) "C:${commandId}:DATA $operation $tableName" else "C:${commandId}:DATA $operation $tableName $record"

    companion object {
        fun parse(command: String): TableRecordCommand {
            // Limit 4 keeps spaces inside the record: "C:12:DATA UPDATE user A B" gives record "A
            // B".
            val parts = command.split(" ", limit = 4)
            // TODO: check operation
            return TableRecordCommand(parseCommandId(parts[0]), parts[1], parts[2], parts.drop(3).joinToString(" "))
        }

        private fun parseCommandId(s: String): Int {
            if (!s.startsWith("C:")) throw ParseException("Does not start with \"C:\" - $s", 0)
            if (!s.endsWith(":DATA")) throw ParseException("Does not end with \":DATA\" - $s", 0)
            // "C:12:DATA" yields "12"; a non-numeric id throws NumberFormatException.
            val commandId = s.substring(2, s.length - ":DATA".length)
            return commandId.toInt()
        }
    }
}
