// Stand-in for the host platform's class z9.drivers.DriverBase.
package z9.drivers;

import java.util.List;
import java.util.concurrent.TimeUnit;
import org.apache.logging.log4j.Logger;
import org.hibernate.Session;
import z9.daemon.Z9DaemonGlobals;
import z9.db.DbChange;
import z9.db.DbFacade;
import z9.db.SessionHolder;
import z9.om.cred.Cred;
import z9.om.cred.bio.BioSampleData;
import z9.om.credholder.CredHolder;
import z9.om.dev.Dev;
import z9.om.dev.actions.DoorMomentaryUnlockDevActionParams;
import z9.om.dev.actions.SoftwareUpdateDevActionParams;
import z9.om.dev.types.Controller;
import z9.om.dev.types.Door;
import z9.om.evt.EvtAccountRef;
import z9.om.evt.EvtDevRef;
import z9.om.softwareupdate.SoftwareUpdate;

public abstract class DriverBase {
    private final Logger log;
    public Z9DaemonGlobals daemonGlobals;
    public DbFacade dbFacade;

    protected DriverBase(Logger logger) { this.log = logger; }

    public static String logPrefix(Dev dev) {
        return "[" + dev.getDevType() + " " + dev.getUnid() + " " + dev.getName() + "] ";
    }

    public static String logPrefix(EvtDevRef devRef, EvtAccountRef accountRef) {
        return "[" + devRef.getUnid() + " " + devRef.getExternalId()
                + (accountRef == null ? "" : " account " + accountRef.getUnid()) + "] ";
    }

    // Credentials and their holders' data with no account belong to no account; everything else is shared.
    public boolean nullAccountMeansAllAccounts(Object o) {
        return !(o instanceof Cred || o instanceof CredHolder || o instanceof BioSampleData);
    }

    public abstract void run(Z9DaemonGlobals daemonGlobals, ThreadGroup threadGroup) throws Exception;
    public abstract void stop();
    public abstract void join(int millis) throws InterruptedException;
    public abstract List<Thread> getThreads();
    public abstract void onDbChanges(List<DbChange> changes);
    public void healthCheck() throws Exception {}

    // Every executor thread must run a no-op task within a few seconds.
    public void healthCheck(RoundRobinScheduledExecutorService executor) throws Exception {
        int n = executor.getAllThreads().size();
        for (int i = 0; i < Math.max(1, n); i++) {
            try {
                executor.submit(i, () -> {}).get(5, TimeUnit.SECONDS);
            } catch (Exception e) {
                throw new IllegalStateException("executor thread " + i + " not responding: " + e, e);
            }
        }
    }

    protected abstract void controllerResync_singleDev(SessionHolder sessionHolder, Controller controller) throws Exception;
    protected abstract void doorResync_singleDev(SessionHolder sessionHolder, Door door) throws Exception;
    protected abstract void doorMomentaryUnlock_singleDev(SessionHolder sessionHolder, Door door, DoorMomentaryUnlockDevActionParams params) throws Exception;
    protected abstract void doorSoftwareUpdate_singleDev(SessionHolder sessionHolder, Door door, SoftwareUpdateDevActionParams params) throws Exception;
    protected abstract void doorReboot_singleDev(SessionHolder sessionHolder, Door door) throws Exception;

    // Host entry points: load the device in a session and hand it to the driver.
    public void doorResync(int doorUnid) throws Exception {
        inSession(s -> doorResync_singleDev(new SessionHolder(), get(s, Door.class, doorUnid)));
    }

    public void doorMomentaryUnlock(int doorUnid) throws Exception {
        inSession(s -> doorMomentaryUnlock_singleDev(new SessionHolder(), get(s, Door.class, doorUnid), new DoorMomentaryUnlockDevActionParams()));
    }

    public void doorReboot(int doorUnid) throws Exception {
        inSession(s -> doorReboot_singleDev(new SessionHolder(), get(s, Door.class, doorUnid)));
    }

    public void doorSoftwareUpdate(int doorUnid, int softwareUpdateUnid) throws Exception {
        inSession(s -> doorSoftwareUpdate_singleDev(new SessionHolder(), get(s, Door.class, doorUnid),
                new SoftwareUpdateDevActionParams(get(s, SoftwareUpdate.class, softwareUpdateUnid))));
    }

    public void controllerResync(int controllerUnid) throws Exception {
        inSession(s -> controllerResync_singleDev(new SessionHolder(), get(s, Controller.class, controllerUnid)));
    }

    public interface SessionWork { void run(Session session) throws Exception; }

    // Runs the work in a new session and transaction, committed when it returns.
    public void inSession(SessionWork work) throws Exception {
        Session session = dbFacade.openSession();
        try {
            DbFacade.beginTransactionIfNotActive(session);
            work.run(session);
            DbFacade.flushAndCommit(session);
        } catch (Exception e) {
            log.warn("failed: " + e);
            throw e;
        } finally {
            dbFacade.closeSession(session);
        }
    }

    private static <T> T get(Session session, Class<T> cls, int unid) {
        T o = session.get(cls, unid);
        if (o == null) throw new IllegalArgumentException(cls.getSimpleName() + " not found: unid=" + unid);
        return o;
    }
}
