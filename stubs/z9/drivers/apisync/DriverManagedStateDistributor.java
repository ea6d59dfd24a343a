// Stand-in for the host platform's class z9.drivers.apisync.DriverManagedStateDistributor.
package z9.drivers.apisync;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import z9.om.evt.EvtDevRef;

// Claims live in one JVM-wide map (holder = node name), standing in for the shared store of a cluster.
// A claim is per device, whatever the operation: the periodic task claims and the per-door runnable renews and releases it.
public class DriverManagedStateDistributor {
    private static final ConcurrentMap<String, String> CLAIMS = new ConcurrentHashMap<>();
    private final String scope;
    private final String nodeName;

    public DriverManagedStateDistributor(String scope, String nodeName) {
        this.scope = scope;
        this.nodeName = nodeName;
    }

    private String key(EvtDevRef ref) { return scope + "/" + ref.getUnid(); }

    public boolean claim(EvtDevRef ref, String operation) {
        String holder = CLAIMS.putIfAbsent(key(ref), nodeName);
        return holder == null || holder.equals(nodeName);
    }

    public boolean renew(EvtDevRef ref, String operation) {
        return nodeName.equals(CLAIMS.get(key(ref)));
    }

    public void release(EvtDevRef ref, String operation) {
        CLAIMS.remove(key(ref), nodeName);
    }
}
