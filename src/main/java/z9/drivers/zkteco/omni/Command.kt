/*
 * Contract for any command that can render itself as one command string.
 */
package z9.drivers.zkteco.omni

interface Command {
    fun toCommandString(): String
}
