/*
 * Fills an object from newline-separated key=value text by reflection. deserialize creates an
 * empty instance through the no-arg constructor and parses the text into a map. It then walks the
 * PropertyKey-annotated properties in annotation order and hands each value found to
 * setBackingField, which converts the string by field type and writes it.
 */
package z9.drivers.zkteco.omni.om

import kotlin.reflect.KClass
import kotlin.reflect.full.declaredMemberProperties
import kotlin.reflect.jvm.isAccessible

class PropertiesDeserializer {

    fun <T : Any> deserialize(properties: String, targetClass: KClass<T>): T {
        val instance = targetClass.constructors.first { it.parameters.isEmpty() }.call()

        // Splits at the first '=' only, so "a=b=c" yields key "a" and value "b=c". Lines without
        // '=' are dropped, and a repeated key keeps its last value.
        val keyValueMap = properties.lineSequence()
            .map { it.split("=", limit = 2) }
            .filter { it.size == 2 }
            .associate { it[0].trim() to it[1].trim() }

        val annotated = targetClass.declaredMemberProperties
            .filter { property -> property.annotations.any { it is PropertyKey } }
            .sortedBy { property -> property.annotations.first { it is PropertyKey }.let { (it as PropertyKey).order } }
        for (property in annotated) {
            val annotation = property.annotations.first { it is PropertyKey } as PropertyKey
            // A key absent from the text leaves the constructor default in place.
            val value = keyValueMap[annotation.key] ?: continue
            property.isAccessible = true
            setBackingField(instance, property.name, value)
        }

        return instance
    }

    private fun <T : Any> setBackingField(instance: T, fieldName: String, value: String) {
        val field = instance.javaClass.getDeclaredField(fieldName)
        field.isAccessible = true

        // Both primitive and boxed classes are matched, since a non-null Int compiles to int and
        // Int? compiles to Integer. An unparsable value such as "abc" throws.
        when (field.type) {
            String::class.java -> field.set(instance, value)

            Int::class.java, Int::class.javaObjectType ->
                field.set(instance, value.toIntOrNull() ?: throw IllegalStateException("Invalid Int value for field $fieldName"))

            Long::class.java, Long::class.javaObjectType ->
                field.set(instance, value.toLongOrNull() ?: throw IllegalStateException("Invalid Long value for field $fieldName"))

            Double::class.java, Double::class.javaObjectType ->
                field.set(instance, value.toDoubleOrNull() ?: throw IllegalStateException("Invalid Double value for field $fieldName"))

            Boolean::class.java, Boolean::class.javaObjectType ->
                field.set(instance, value.toBooleanStrictOrNull() ?: throw IllegalStateException("Invalid Boolean value for field $fieldName"))

            else -> throw IllegalStateException("Unsupported field type: ${field.type}")
        }
    }
}
