/*
 * Converts between DeviceCmd and a text form of ampersand-separated key=value pairs; parse fills
 * the id, return value and command type, and toCommandString writes them back in a form parse
 * accepts.
 */
package z9.drivers.zkteco.omni.om

import io.ktor.util.toUpperCasePreservingASCIIRules
import java.text.ParseException

data class DeviceCmd(
    val commandId: Int,
    val returnValue: Int,
    val commandType: String
) {
    constructor() : this(0, 0, "")

    companion object {
        fun parse(command: String): DeviceCmd {
            var id: Int? = null
            var returnValue: Int? = null

            var commandType: String? = null
            command
                .split("&")
                .forEach {
                    // A pair with no '=' or more than one, such as "CMD=a=b", is rejected.
                    val keyValue = it.split("=")
                    if (keyValue.size != 2) {
                        throw ParseException("Invalid key-value pair: $it", 0)
                    }
                    // Keys match case-insensitively and a repeated key overwrites the earlier
                    // value; a non-numeric ID or Return throws NumberFormatException.
                    when (keyValue[0].toUpperCasePreservingASCIIRules()) {
                        "ID" -> id = keyValue[1].toInt()
                        "RETURN" -> returnValue = keyValue[1].toInt()
                        "CMD" -> commandType = keyValue[1]
                        else -> throw IllegalArgumentException("Unknown key: ${keyValue[0]}")
                    }
                }

            // All three keys are required, so "ID=5&Return=0" fails here.
            if (id == null || returnValue == null ||  commandType == null) {
                throw ParseException("Missing required fields: $command", 0)
            }

            return DeviceCmd(id!!, returnValue!!, commandType!!)
        }
    }

    fun toCommandString(): String {
        return "ID=${commandId}&Return=${returnValue}&CMD=${commandType}"
    }
}
