/*
 * Plain exception type whose only content is its message text.
 */
package z9.drivers.zkteco.omni

class MaxHolTypeSlotException(message: String) : Exception(message)
