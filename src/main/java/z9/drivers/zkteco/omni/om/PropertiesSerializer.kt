/*
 * Turns any object into newline-separated key=value text by reflecting over its members and
 * keeping those that carry PropertyKey. The result depends only on annotations and on member
 * values read at call time; nothing is cached between calls.
 */
package z9.drivers.zkteco.omni.om

class PropertiesSerializer {
    // Writes every single-parameter member annotated with PropertyKey as "key=value" lines, ordered by PropertyKey.order
    fun<T : Any> serialize(obj: T): String {
        val kClass = obj::class
        val builder = StringBuilder()

        // A member with exactly one parameter takes only the receiver, so properties and
        // no-argument functions qualify.
        kClass.members
            .filter { it.parameters.size == 1 }
            .filter { member -> member.annotations.any { it is PropertyKey } }
            .sortedBy { member ->  (member.annotations.firstOrNull { it is PropertyKey } as PropertyKey).order}
            .forEach { member ->
                val key = (member.annotations.firstOrNull { it is PropertyKey } as? PropertyKey)?.key
                val value = member.call(obj)
                // A null key or a null value writes no line at all.
                if (key != null && value != null) builder.append("$key=$value\n")
            }

        // trimEnd drops the final newline, so an object with nothing to write yields an empty
        // string.
        return builder.toString().trimEnd()
    }
}
