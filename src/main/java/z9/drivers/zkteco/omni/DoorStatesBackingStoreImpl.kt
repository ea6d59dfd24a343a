/*
 * Keeps DoorState values in a HashMap keyed by each state's doorUnid. Every map read or write
 * happens while one ReentrantLock is held, so calls from different threads do not overlap.
 */
package z9.drivers.zkteco.omni

import java.util.HashMap
import java.util.concurrent.locks.ReentrantLock

class DoorStatesBackingStoreImpl : DoorStatesBackingStore {

    private val doorStates = HashMap<Int, DoorState>()
    /**
     * Locked around each map access; the unlock sits in finally so an exception cannot leave the
     * lock held.
     */
    private val guard = ReentrantLock()

    override fun get(doorUnid: Int): DoorState? {
        guard.lock()
        return try {
            doorStates[doorUnid]
        } finally {
            guard.unlock()
        }
    }

    override fun put(doorState: DoorState) {
        // The key comes from the state itself, so a state whose doorUnid is already present
        // replaces the earlier entry.
        val doorUnid = doorState.doorUnid
        guard.lock()
        try {
            doorStates[doorUnid] = doorState
        } finally {
            guard.unlock()
        }
    }

    override fun update(doorState: DoorState) {
    }

    override fun contains(doorUnid: Int): Boolean {
        guard.lock()
        return try {
            doorStates.containsKey(doorUnid)
        } finally {
            guard.unlock()
        }
    }

    override fun remove(doorUnid: Int) {
        guard.lock()
        try {
            doorStates.remove(doorUnid)
        } finally {
            guard.unlock()
        }
    }
}
