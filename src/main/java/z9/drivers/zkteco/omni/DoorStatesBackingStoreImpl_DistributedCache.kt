/*
 * Stores door state records in a distributed cache, one entry per door unid under a prefixed key.
 * Put and update both overwrite that entry. Reads cast the cached value back to DoorState; an
 * entry that fails to deserialize or cast is deleted and reported as absent, so callers only ever
 * see a DoorState or null.
 */
package z9.drivers.zkteco.omni

import java.io.InvalidClassException
import org.apache.logging.log4j.LogManager
import z9.drivers.redis.DistributedCache

private val logger = LogManager.getLogger(DoorStatesBackingStoreImpl_DistributedCache::class.java)

/**
 * An implementation of a door state backing store which uses a distributed cache for storage.
 */
class DoorStatesBackingStoreImpl_DistributedCache(private val distributedCache: DistributedCache) : DoorStatesBackingStore {

  /**
   * A prefix used in all keys persisted in the distributed cache.
   */
  private val keyPrefix = "omni:"

  /**
   * Generates the key used to store the door state.
   */
  private fun key(doorUnid: Int): String {
    // For doorUnid 42 this builds the key "omni:doorState:42".
    return keyPrefix + "doorState:" + doorUnid
  }

  override operator fun get(doorUnid: Int): DoorState? {

    val key = key(doorUnid)
    try {
      val result = distributedCache.get(key) as DoorState?
      if (logger.isDebugEnabled) {
        if (result == null) {
          logger.debug("get: $key: miss")
        } else {
          logger.debug("get: $key: hit")
        }
      }
      return result
    } catch (e: InvalidClassException) {
      logger.error("get: $key: $e")
      logger.warn("Removing invalid class from cache: $key")
      distributedCache.remove(key)
      return null
    } catch (e: ClassCastException) {
      logger.error("get: $key: $e")
      logger.warn("Removing invalid class from cache: $key")
      distributedCache.remove(key)
      return null
    }

  }

  override fun put(doorState: DoorState) {

    val doorUnid = doorState.doorUnid
    val key = key(doorUnid)
    distributedCache.set(key, doorState)
    logger.info("put: $key")

  }

  override fun update(doorState: DoorState) {

    val doorUnid = doorState.doorUnid
    val key = key(doorUnid)
    // This is the same write as put and overwrites any existing entry; only the log level differs.
    distributedCache.set(key, doorState)
    if (logger.isDebugEnabled) logger.debug("update: $key")

  }

  override operator fun contains(doorUnid: Int): Boolean {
    // Goes through get, so checking a door whose entry is unreadable also removes that entry.
    return this[doorUnid] != null
  }

  override fun remove(doorUnid: Int) {

    val key = key(doorUnid)
    distributedCache.remove(key)

  }

}
