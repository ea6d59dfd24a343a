/*
 * Builds an instance of a given class from a record of tab-separated key=value pairs. deserialize
 * creates the object with its zero-parameter constructor, parses the record into a map, then
 * visits the properties annotated with RecordField in ascending order. For each property whose key
 * is present, it hands the raw string to setBackingField. That method writes the same-named Java
 * field reflectively, converting the string by the field's type, and throws on unparsable values
 * or unsupported types.
 */
package z9.drivers.zkteco.omni.om.records

import kotlin.reflect.KClass
import kotlin.reflect.full.declaredMemberProperties
import kotlin.reflect.full.findAnnotation
import kotlin.reflect.jvm.isAccessible
import org.apache.logging.log4j.Logger
import z9.util.UnobfuscatedLoggerFactory

private val logger: Logger = UnobfuscatedLoggerFactory.getLogger(
    RecordDeserializer::class.java,
    "z9.drivers.zkteco.omni.om.records",
    "RecordDeserializer"
)

class RecordDeserializer {

    fun <T : Any> deserialize(
        record: String,
        targetClass: KClass<T>
    ): T {
        // find the constructor without parameters
        val zeroParamConstructor = targetClass.constructors
            .firstOrNull { it.parameters.isEmpty() }
            ?: throw IllegalArgumentException("no zero-parameter constructor for $targetClass")

        val instance = zeroParamConstructor.call()

        // build the map of keys → values
        val valueMap = record
            .split("\t")
            .map { it.split("=", limit = 2) }
            .filter { it.size == 2 }
            .associate { it[0].trim() to it[1].trim() }

        // collect all properties with RecordField and sort them by 'order'
        val props = targetClass.declaredMemberProperties
            .filter { prop -> prop.findAnnotation<RecordField>() != null }
            .sortedBy { prop -> prop.findAnnotation<RecordField>()!!.order }

        props.forEach { prop ->
            val rf = prop.findAnnotation<RecordField>()!!
            // The lookup uses the annotation's key, not the property name. Each pair is split at
            // its first '=' and both sides are trimmed, so "Name= a=b " maps Name to "a=b". Pairs
            // without '=' are dropped, and a repeated key keeps its last value.
            val rawValue = valueMap[rf.key]
            // When the key is absent, the property keeps the value the constructor gave it.
            if (rawValue != null) {
                prop.isAccessible = true
                setBackingField(instance, prop.name, rawValue)
            }
        }

        return instance
    }

    private fun <T : Any> setBackingField(instance: T, fieldName: String, value: String?) {
        val field = instance.javaClass.getDeclaredField(fieldName)
        field.isAccessible = true

        // Find the property to check its nullability
        val prop = instance::class.declaredMemberProperties
            .find { it.name == fieldName }
            ?: throw IllegalArgumentException("Property $fieldName not found in class ${instance::class}")

        // From deserialize the value is never null, so this branch handles empty strings. A
        // nullable property gets null, a non-null String gets "", and any other type throws.
        if (value.isNullOrEmpty()) {
            if (prop.returnType.isMarkedNullable) {
                field.set(instance, null)
            } else if (value != null && field.type == String::class.java) {
                field.set(instance, value)
            } else {
                throw IllegalArgumentException("Field $fieldName is not nullable but got null/empty value")
            }
        } else {
            when (field.type) {
                String::class.java ->
                    field.set(instance, value)

                // Primitive and boxed classes are both listed because an Int? backing field is
                // java.lang.Integer, while an Int field is int.
                Int::class.javaPrimitiveType,
                Int::class.javaObjectType ->
                    field.set(instance, value.toIntOrNull() ?: error("Invalid Int value for field $fieldName"))

                Long::class.javaPrimitiveType,
                Long::class.javaObjectType ->
                    field.set(instance, value.toLongOrNull() ?: error("Invalid Long value for field $fieldName"))

                Double::class.javaPrimitiveType,
                Double::class.javaObjectType ->
                    field.set(instance, value.toDoubleOrNull() ?: error("Invalid Double value for field $fieldName"))

                // The strict parse accepts only "true" or "false", so "TRUE" fails.
                Boolean::class.javaPrimitiveType,
                Boolean::class.javaObjectType ->
                    field.set(instance, value.toBooleanStrictOrNull() ?: error("Invalid Boolean value for field $fieldName"))

                else -> error("Unsupported field type: ${field.type}")
            }
        }
    }
}
