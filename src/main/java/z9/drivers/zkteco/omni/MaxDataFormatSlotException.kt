/*
 * Exception subclass holding nothing beyond the message it is given.
 */
package z9.drivers.zkteco.omni

class MaxDataFormatSlotException(message: String) : Exception(message)
