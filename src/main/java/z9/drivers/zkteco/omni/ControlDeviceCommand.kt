/*
 * Parses and renders device control commands of the form C:<id>:CONTROL DEVICE <param>, keeping
 * the numeric id and the remaining text as the param.
 */
package z9.drivers.zkteco.omni

import java.io.Serializable
import java.text.ParseException

data class ControlDeviceCommand(
        var commandId: Int,
        val param: String
) : Command, Serializable {
    companion object {
        fun parse(command: String): ControlDeviceCommand {
            // With limit 3 the third part keeps any further spaces, so "C:7:CONTROL DEVICE a b"
            // gives param "a b".
            val resultParts = command.split(" ", limit = 3)

            if (resultParts[1] != "DEVICE") {
                throw ParseException("Second part is not \"DEVICE\" - $command", 0)
            }

            val commandId = parseCommandId(resultParts[0])
            // The limit leaves at most one element here, and with no third part the body is empty.
            val body = resultParts.drop(2).joinToString(" ")

            return ControlDeviceCommand(commandId, body)
        }

        private fun parseCommandId(s: String): Int {
            if (!s.startsWith("C:")) {
                throw ParseException("Does not start with \"C:\" - $s", 0)
            }

            if (!s.endsWith(":CONTROL")) {
                throw ParseException("Does not end with \":CONTROL\" - $s", 0)
            }

            // Drops the two-character prefix and the eight-character suffix. "C:12:CONTROL" has
            // length 12, so substring(2, 4) gives "12".
            val commandId = s.substring(2, s.length - 8)

            return commandId.toInt()
        }
    }

    /**
     * Rebuilds the form that parse accepts, so parsing this output gives an equal command.
     */
    override fun toCommandString(): String {
        return "C:$commandId:CONTROL DEVICE $param"
    }
}
