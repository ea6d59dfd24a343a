// Stand-in for the host platform's class z9.drivers.redis.LocalSerializingCacheImpl.
package z9.drivers.redis;

import java.io.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class LocalSerializingCacheImpl implements DistributedCache {
    private final ConcurrentMap<String, byte[]> map = new ConcurrentHashMap<>();

    public Object get(String key) throws IOException, ClassNotFoundException {
        byte[] bytes = map.get(key);
        if (bytes == null) return null;
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            return in.readObject();
        }
    }

    public void set(String key, Object value) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(value);
        }
        map.put(key, bytes.toByteArray());
    }

    public void remove(String key) { map.remove(key); }
}
