/*
 * Exception subclass that carries only a caller-supplied message string.
 */
package z9.drivers.zkteco.omni

class MaxCredHolderTypeGroupException(message: String) : Exception(message)
