/*
 * Exception subclass that carries just a caller-supplied message string.
 */
package z9.drivers.zkteco.omni

class MaxTimezoneSlotException(message: String) : Exception(message)
