// Stand-in for the host platform's class z9.drivers.diagnostics.HealthCheckHandler.
package z9.drivers.diagnostics;

import org.apache.logging.log4j.Logger;

public class HealthCheckHandler {
    private static final long RECENT_MILLIS = 2 * 60 * 1000;
    private volatile long lastServed;

    public int handleGetHealthCheck(Logger logger) {
        lastServed = System.currentTimeMillis();
        if (logger.isDebugEnabled()) logger.debug("health check served");
        return 200;
    }

    public boolean handlingGetHealthCheck() {
        return lastServed != 0 && System.currentTimeMillis() - lastServed < RECENT_MILLIS;
    }
}
