package z9.drivers.zkteco.omni.om

/**
 * Parses comma-separated key=value pairs whose values aren't escaped.
 *
 * This deserializer handles those unescaped values, and assumes that values can contain commas.
 */
class CommaSeparatedFormDataDeserializer() {
    fun deserialize(s: String): Map<String, String> {
        // For example, "A=1,2,B=3" gives A="1,2" and B="3". A field without "=" is dropped, and a
        // repeated key keeps its last value.
        val regex = Regex(",(?=[^=,]+=)") // Split only on commas that start a new key=value pair
        val pairs = regex.split(s)
        return pairs
            .mapNotNull { field ->
                field.split("=", limit = 2)
                    .takeIf { it.size == 2 }
                    ?.let { it[0].trim() to it[1].trim() }
            }
            .toMap()
    }
}
