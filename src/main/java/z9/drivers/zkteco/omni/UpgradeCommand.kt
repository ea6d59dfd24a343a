/*
 * Builds and parses the text form of a firmware upgrade command, "C:<id>:UPGRADE
 * type=1,checksum=<md5>,size=<bytes>,url=<url>". toCommandString renders the constructor fields,
 * and parse turns such text back into an instance. parse splits the header from the params at the
 * first space, takes the id from between "C:" and ":UPGRADE", then reads the params as key=value
 * pairs. softwareUpdateUnid is declared outside the constructor, so neither method reads or writes
 * it, and data-class equality ignores it.
 */
package z9.drivers.zkteco.omni

import java.io.Serializable
import java.text.ParseException

data class UpgradeCommand(
    var commandId: Int,
    val md5: String,
    val size: Long,
    val url: String
): Command, Serializable {

    /**
     * Always writes type=1, the only type parse accepts, and puts url last because parse takes
     * everything after "url=" as the url.
     */
    override fun toCommandString(): String {
        return "C:$commandId:UPGRADE type=1,checksum=$md5,size=$size,url=$url"
    }

    var softwareUpdateUnid : Int? = null

    companion object {
        private const val serialVersionUID = 1L
        fun parse(command: String): UpgradeCommand {
            val firstSpace = command.indexOf(' ')
            if (firstSpace < 0) {
                throw ParseException("No space between header and params: $command", 0)
            }
            val header = command.substring(0, firstSpace)
            val params = command.substring(firstSpace+1)

            if (!header.startsWith("C:")) {
                throw ParseException("Does not start with C: - $header", 0)
            }

            if (!header.endsWith(":UPGRADE")) {
                throw ParseException("Does not end with :UPGRADE - $header", 0)
            }
            // For example, header "C:42:UPGRADE" yields "42".
            val cmdIdStr = header.substring("C:".length, header.length-":UPGRADE".length)

            var cmdId : Int = cmdIdStr.toIntOrNull() ?: throw ParseException( "Could not parse command id: $cmdIdStr", 0)

            var md5 : String? = null
            var size : Long? = null
            var url : String? = null
            var type : String? = null

            // now parse the params; the url is handled separately
            // type=1,checksum=<md5>,size=<size in bytes>,url=<path to download the new firmware>
            var rest = params
            while (rest.isNotEmpty()) {
                val eqIdx = rest.indexOf('=')
                if (eqIdx < 0) {
                    throw ParseException("Malformed param (no =): $rest", 0)
                }

                val param = rest.substring(0, eqIdx).trim()
                // rest now begins at this param's value.
                rest = rest.substring(eqIdx+1)

                // url could also have , and =, so just store the entire rest
                if (param == "url") {
                    url = rest
                    rest = ""
                    continue
                }

                // A value runs to the next comma, so "size=1024,url=x" gives "1024" and leaves
                // "url=x".
                val commaIdx = rest.indexOf(',')
                var value : String
                if (commaIdx < 0) {
                    value = rest
                    rest = ""
                } else {
                    value = rest.substring(0, commaIdx)
                    rest = rest.substring(commaIdx+1)
                }

                // If a key repeats, its later value replaces the earlier one.
                when (param) {
                    "type" -> type = value
                    "checksum" -> md5 = value
                    "size" -> size = value.toLongOrNull() ?: throw ParseException( "Bad size: $value", 0)
                    else -> throw ParseException( "Unknown UPGRADE param: $param", 0)
                }
            }

            // A missing type stays null and is rejected here as well.
            if (type != "1") {
                throw ParseException("Only type=1 supported, got type=$type", 0)
            }

            // Only presence is checked, so an empty checksum or url is still accepted.
            return UpgradeCommand(cmdId, md5 ?: throw ParseException("Missing checksum: $command", 0),
                    size ?: throw ParseException("Missing size: $command", 0),
                    url ?: throw ParseException("Missing url: $command", 0))
        }
    }
}
