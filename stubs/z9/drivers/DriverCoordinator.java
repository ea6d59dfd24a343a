// Stand-in for the host platform's class z9.drivers.DriverCoordinator.
package z9.drivers;

import z9.drivers.apisync.DriverManagedStateDistributor;
import z9.drivers.redis.DistributedCache;
import z9.om.dev.DevPlatform;

public class DriverCoordinator {
    private final DistributedCache distributedCache;
    private final String nodeName;

    public DriverCoordinator(DistributedCache distributedCache, String nodeName) {
        this.distributedCache = distributedCache;
        this.nodeName = nodeName;
    }

    public DistributedCache getDistributedCache() { return distributedCache; }

    public DriverManagedStateDistributor getDriverManagedStateDistributor(DevPlatform devPlatform, String driverClassName) {
        return new DriverManagedStateDistributor(devPlatform + "/" + driverClassName, nodeName);
    }
}
