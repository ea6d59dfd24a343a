/*
 * Tags a property with a string key and an order, kept for runtime reflection.
 */
package z9.drivers.zkteco.omni.om

@Retention(AnnotationRetention.RUNTIME) @Target(AnnotationTarget.PROPERTY)
annotation class PropertyKey(val key: String, val order: Int)
