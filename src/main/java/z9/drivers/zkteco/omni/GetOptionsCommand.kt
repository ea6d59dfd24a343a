package z9.drivers.zkteco.omni

import java.io.Serializable
import java.text.ParseException

data class GetOptionsCommand(
    var commandId: Int,  // commands are issued with "C:$id:..." prefix - thus must be referencable
    val param: String
) : Command, Serializable {

  companion object {

    /* Parse command of the form: "C:6:GET OPTIONS 123456"
     */
    @Throws(ParseException::class)
    fun parse(command: String): GetOptionsCommand {
      // Limit 3 keeps any spaces inside the parameter in one part; with no parameter, param
      // becomes an empty string.
      val parts = command.split(" ", limit = 3)
      if (parts.getOrNull(1) != "OPTIONS") throw ParseException("Second part is not \"OPTIONS\" - $command", 0)

      val id = parseCommandId(parts[0])
      return GetOptionsCommand(id, parts.drop(2).joinToString(" "))
    }

    /* Parse first part of command: "C:6:GET"
     */
    @Throws(ParseException::class)
    private fun parseCommandId(s: String): Int {
      if (!s.startsWith("C:")) throw ParseException("Does not start with \"C:\" - $s", 0)
      if (!s.endsWith(":GET")) throw ParseException("Does not end with \":GET\" - $s", 0)

      // Strips the "C:" prefix and ":GET" suffix, so "C:6:GET" yields "6".
      val commandId = s.substring(2, s.length - 4)
      return commandId.toInt()
    }

  }

  override fun toCommandString(): String {
    return "C:$commandId:GET OPTIONS $param"
  }

}
