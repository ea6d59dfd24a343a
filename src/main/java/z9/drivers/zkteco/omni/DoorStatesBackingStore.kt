/*
 * Defines storage for DoorState values keyed by door unid: lookup, insert, update, membership
 * check and removal.
 */
package z9.drivers.zkteco.omni

interface DoorStatesBackingStore {

    fun get(doorUnid: Int): DoorState?

    fun put(doorState: DoorState)

    fun update(doorState: DoorState)

    fun contains(doorUnid: Int): Boolean

    fun remove(doorUnid: Int)
}
