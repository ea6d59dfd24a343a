// Stand-in for the host platform's class z9.daemon.Z9DaemonGlobals.
package z9.daemon;

import z9.config.DaemonConfig;
import z9.drivers.DriverCoordinator;
import z9.drivers.diagnostics.HealthCheckHandler;
import z9.om.evt.EvtNodeRef;

public class Z9DaemonGlobals {
    private HealthCheckHandler healthCheckHandler;
    private DriverCoordinator driverCoordinator;
    private DaemonConfig daemonConfig;
    private EvtNodeRef evtNodeRef;

    public HealthCheckHandler getHealthCheckHandler() { return healthCheckHandler; }
    public void setHealthCheckHandler(HealthCheckHandler healthCheckHandler) { this.healthCheckHandler = healthCheckHandler; }
    public DriverCoordinator getDriverCoordinator() { return driverCoordinator; }
    public void setDriverCoordinator(DriverCoordinator driverCoordinator) { this.driverCoordinator = driverCoordinator; }
    public DaemonConfig getDaemonConfig() { return daemonConfig; }
    public void setDaemonConfig(DaemonConfig daemonConfig) { this.daemonConfig = daemonConfig; }
    public EvtNodeRef getEvtNodeRef() { return evtNodeRef; }
    public void setEvtNodeRef(EvtNodeRef evtNodeRef) { this.evtNodeRef = evtNodeRef; }
}
