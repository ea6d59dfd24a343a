// Stand-in for the host platform's class z9.drivers.redis.DistributedCache.
package z9.drivers.redis;

import java.io.IOException;

public interface DistributedCache {
    Object get(String key) throws IOException, ClassNotFoundException;
    void set(String key, Object value) throws IOException;
    void remove(String key);
}
