/*
 * Tags a record property with a field key and an order, readable at runtime.
 */
package z9.drivers.zkteco.omni.om.records

@Retention(AnnotationRetention.RUNTIME) @Target(AnnotationTarget.PROPERTY)
annotation class RecordField(val key: String, val order: Int)
