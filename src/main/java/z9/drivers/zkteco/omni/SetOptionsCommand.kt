/*
 * Represents a device command that sets options: toCommandString writes it as `C:<id>:SET OPTIONS
 * <param>`, and parse reads the same form back.
 */
package z9.drivers.zkteco.omni

import java.io.Serializable
import java.text.ParseException

data class SetOptionsCommand(var commandId: Int, val param: String) : Command, Serializable {

    override fun toCommandString(): String = "C:${commandId}:SET OPTIONS ${param}"

    companion object {
        fun parse(command: String): SetOptionsCommand {
            val parts = command.split(" ", limit = 3)
            if (parts[1] != "OPTIONS") throw ParseException("Second part is not \"OPTIONS\" - $command", 0)
            return SetOptionsCommand(parseCommandId(parts[0]), parts.drop(2).joinToString(" "))
        }

        private fun parseCommandId(s: String): Int {
            if (!s.startsWith("C:")) throw ParseException("Does not start with \"C:\" - $s", 0)
            if (!s.endsWith(":SET")) throw ParseException("Does not end with \":SET\" - $s", 0)
            // For `C:12:SET`, the substring runs from index 2 up to the `:SET` suffix and gives
            // `12`. A non-numeric id makes toInt throw NumberFormatException, not ParseException.
            val commandId = s.substring(2, s.length - ":SET".length)
            return commandId.toInt()
        }
    }
}
