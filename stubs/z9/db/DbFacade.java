// Stand-in for the host platform's class z9.db.DbFacade.
package z9.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.*;
import org.apache.logging.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.UnresolvableObjectException;
import org.hibernate.cfg.AvailableSettings;
import org.hibernate.cfg.Configuration;
import org.hibernate.criterion.Restrictions;
import org.hibernate.dialect.H2Dialect;
import org.joda.time.DateTimeZone;
import z9.config.DaemonConfig;
import z9.daemon.Z9DaemonGlobals;
import z9.db.devstatedelta.CommStateDelta;
import z9.db.devstatedelta.DevAspectStateDelta;
import z9.om.cred.Cred;
import z9.om.cred.priv.PrivBinding;
import z9.om.dev.Dev;
import z9.om.dev.DevPlatform;
import z9.om.dev.DevType;
import z9.om.dev.state.CommState;
import z9.om.dev.state.DevAspectStateValue;
import z9.om.dev.types.Door;
import z9.om.evt.Evt;
import z9.om.evt.EvtAccountRef;
import z9.om.evt.EvtCode;
import z9.om.sync.SyncDestinationType;
import z9.om.sync.SyncStateElement;

/** Hibernate over H2: one SessionFactory per JDBC URL, shared by everyone in the process. */
public class DbFacade {
    private static final Class<?>[] ENTITIES = {
        z9.om.Account.class, z9.om.Node.class, z9.om.Partition.class,
        Dev.class, Door.class, z9.om.dev.types.Controller.class, z9.om.dev.types.DevGroup.class, z9.om.dev.DoorConfig.class,
        z9.om.dev.MultiCredDoorAccessRestriction.class, z9.om.dev.MultiCredDoorAccessRestrictionElement.class,
        Cred.class, z9.om.cred.CredTemplate.class, z9.om.credholder.CredHolder.class, z9.om.credholder.CredHolderType.class,
        PrivBinding.class, z9.om.cred.priv.CredPrivBinding.class, z9.om.cred.priv.CredHolderPrivBinding.class,
        z9.om.cred.priv.RolePrivBinding.class, z9.om.cred.priv.Priv.class, z9.om.cred.priv.DoorAccessPriv.class,
        z9.om.cred.priv.Role.class, z9.om.cred.priv.DoorAccessPrivElement.class,
        z9.om.sched.Sched.class, z9.om.sched.SchedElement.class, z9.om.sched.SchedRestriction.class,
        z9.om.sched.Hol.class, z9.om.sched.HolType.class, z9.om.cred.dataformat.binary.BinaryFormat.class,
        z9.om.cred.bio.BioSample.class, z9.om.cred.bio.BioSampleData.class, z9.om.softwareupdate.SoftwareUpdate.class,
        SyncStateElement.class, Evt.class, DevAspectStateValue.class,
    };
    private static final Map<String, SessionFactory> sessionFactories = new HashMap<>();

    private final Logger logger;
    private final SessionFactory sessionFactory;

    /** Settings from globals.getDaemonConfig(): getJdbcUrl(), getInitSqlFile() (optional). */
    public DbFacade(Logger logger, Z9DaemonGlobals globals) {
        this.logger = logger;
        DaemonConfig config = globals.getDaemonConfig();
        synchronized (sessionFactories) {
            this.sessionFactory = sessionFactories.computeIfAbsent(config.getJdbcUrl(), u -> buildSessionFactory(u, config.getInitSqlFile()));
        }
    }

    /** Hibernate creates or updates the schema; the SQL file is run (H2 RUNSCRIPT) when the database had no tables before. */
    private SessionFactory buildSessionFactory(String url, String initSqlFile) {
        boolean fresh;
        try (Connection c = DriverManager.getConnection(url, "sa", "");
             ResultSet rs = c.createStatement().executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = 'PUBLIC'")) {
            fresh = rs.next() && rs.getInt(1) == 0;
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot open database " + url, e);
        }
        Configuration cfg = new Configuration()
            .setProperty(AvailableSettings.URL, url)
            .setProperty(AvailableSettings.USER, "sa")
            .setProperty(AvailableSettings.PASS, "")
            .setProperty(AvailableSettings.DIALECT, H2Dialect.class.getName())
            .setProperty(AvailableSettings.HBM2DDL_AUTO, "update");
        for (Class<?> c : ENTITIES) cfg.addAnnotatedClass(c);
        SessionFactory sf = cfg.buildSessionFactory();
        logger.info("DbFacade: database " + url + (fresh ? " created" : " opened"));
        if (fresh && initSqlFile != null) {
            logger.info("DbFacade: running " + initSqlFile);
            try (Session s = sf.openSession()) {
                s.doWork(conn -> {
                    try (Statement st = conn.createStatement()) { st.execute("RUNSCRIPT FROM '" + initSqlFile.replace("'", "''") + "'"); }
                    conn.commit();
                });
            }
        }
        return sf;
    }

    public Session openSession() { return sessionFactory.openSession(); }

    /** Rolls back what was not committed, then closes. */
    public void closeSession(Session session) {
        if (session == null || !session.isOpen()) return;
        try {
            if (session.getTransaction().isActive()) session.getTransaction().rollback();
        } finally {
            session.close();
        }
    }

    public static void beginTransactionIfNotActive(Session session) {
        if (!session.getTransaction().isActive()) session.beginTransaction();
    }

    public static void flushAndCommit(Session session) {
        session.flush();
        session.getTransaction().commit();
    }

    public static void flushAndCommitIfTransactionActive(Session session) {
        if (session.getTransaction().isActive()) flushAndCommit(session);
    }

    public Evt saveEvt(String logPrefix, Session session, EvtBuilder evtBuilder) {
        beginTransactionIfNotActive(session);
        Evt evt = evtBuilder.build();
        evt.setCreated(new Date());
        session.save(evt);
        logger.info(logPrefix + "saveEvt: " + evt.getEvtCode() + " dev=" + evt.getDevUnid() + " unid=" + evt.getUnid());
        return evt;
    }

    /** Null, saving nothing, when an Evt with the same code, dev, hardware time, cred and data is stored already. */
    public Evt saveEvtIfNotDuplicate(String logPrefix, Session session, EvtBuilder evtBuilder) {
        beginTransactionIfNotActive(session);
        Evt evt = evtBuilder.build();
        Criteria c = session.createCriteria(Evt.class);
        eqOrNull(c, "evtCode", evt.getEvtCode());
        eqOrNull(c, "evtSubCode", evt.getEvtSubCode());
        eqOrNull(c, "devUnid", evt.getDevUnid());
        eqOrNull(c, "devExternalId", evt.getDevExternalId());
        eqOrNull(c, "hwDateTime", evt.getHwDateTime());
        eqOrNull(c, "credUnid", evt.getCredUnid());
        eqOrNull(c, "credNum", evt.getCredNum());
        eqOrNull(c, "data", evt.getData());
        if (!c.setMaxResults(1).list().isEmpty()) {
            logger.info(logPrefix + "saveEvtIfNotDuplicate: duplicate " + evt.getEvtCode() + " dev=" + evt.getDevUnid() + " hwDateTime=" + evt.getHwDateTime());
            return null;
        }
        return saveEvt(logPrefix, session, evtBuilder);
    }

    private static void eqOrNull(Criteria c, String property, Object value) {
        c.add(value == null ? Restrictions.isNull(property) : Restrictions.eq(property, value));
    }

    public void changeDevAspectState(String logPrefix, Session session, Dev dev, DevAspectStateDelta... deltas) {
        changeDevAspectState(logPrefix, session, dev.getUnid(), deltas);
    }

    /** Stores each delta as the dev's current state of its kind and aspect; a CommStateDelta's evt is saved when the comm state changes. */
    public void changeDevAspectState(String logPrefix, Session session, int unid, DevAspectStateDelta... deltas) {
        beginTransactionIfNotActive(session);
        for (DevAspectStateDelta delta : deltas) {
            Criteria c = session.createCriteria(DevAspectStateValue.class)
                .add(Restrictions.eq("devUnid", unid)).add(Restrictions.eq("kind", delta.getKind()));
            eqOrNull(c, "aspect", delta.getAspect());
            DevAspectStateValue state = (DevAspectStateValue) c.setMaxResults(1).uniqueResult();
            if (state == null) {
                state = new DevAspectStateValue();
                state.setDevUnid(unid);
                state.setKind(delta.getKind());
                state.setAspect(delta.getAspect());
            }
            boolean changed = !Objects.equals(state.getValue(), delta.getValue());
            state.setValue(delta.getValue());
            state.setUpdated(new Date());
            session.saveOrUpdate(state);
            if (changed) {
                if (logger.isDebugEnabled()) logger.debug(logPrefix + "changeDevAspectState: dev " + unid + " " + delta);
                if (delta instanceof CommStateDelta comm && comm.getEvtBuilder() != null) saveEvt(logPrefix, session, comm.getEvtBuilder());
            }
        }
    }

    public static EvtCode commStateToDoorEvtCode(CommState commState) {
        return commState == CommState.ONLINE ? EvtCode.DOOR_COMM_ONLINE : EvtCode.DOOR_COMM_OFFLINE;
    }

    /** No event filtering is configured in this stand-in. */
    public static boolean ignoreBasedOnConfig(EvtBuilder evtBuilder, Door door) { return false; }

    /** The dev matching all three, e.g. the Door of a serial number; null when none. */
    public static Dev findDevByExternalId(Session session, String externalId, DevPlatform devPlatform, DevType devType) {
        return (Dev) session.createCriteria(Dev.class)
            .add(Restrictions.eq("externalId", externalId))
            .add(Restrictions.eq("devPlatform", devPlatform))
            .add(Restrictions.eq("devType", devType))
            .setMaxResults(1).uniqueResult();
    }

    public static Object findByTag(Session session, Class<?> cls, String tag) {
        return session.createCriteria(cls).add(Restrictions.eq("tag", tag)).setMaxResults(1).uniqueResult();
    }

    public static Object findByTagAndAccount(Session session, Class<?> cls, String tag, Integer accountUnid) {
        Criteria c = session.createCriteria(cls).add(Restrictions.eq("tag", tag));
        c.add(accountUnid == null ? Restrictions.isNull("account") : Restrictions.eq("account.unid", accountUnid));
        return c.setMaxResults(1).uniqueResult();
    }

    /** The row as stored now (not as cached in the session), or null when it is gone. */
    @SuppressWarnings("unchecked")
    public static <T> T getNoCache(Session session, Class<? super T> cls, int unid) {
        Object o = session.get(cls, unid);
        if (o == null) return null;
        try {
            session.refresh(o);
        } catch (UnresolvableObjectException gone) { // deleted by someone else since it was loaded
            session.evict(o);
            return null;
        }
        return (T) o;
    }

    /** The first valid time zone id of the dev and its physical parents, else the default. */
    public static String getTimeZone(Dev dev, String defaultTzId) {
        for (Dev d = dev; d != null; d = d.getPhysicalParent()) {
            String tz = d.getTimeZone();
            if (tz != null && isValidTimeZone(tz)) return tz;
        }
        return defaultTzId;
    }

    private static boolean isValidTimeZone(String tz) {
        try {
            DateTimeZone.forID(tz);
            return TimeZone.getTimeZone(tz).getID().equals(tz);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /** The PIN of the cred's CardPin. */
    public static String getPin(Cred cred) {
        return cred.getCardPin() == null ? null : cred.getCardPin().getPin();
    }

    /** The cred's own priv bindings and its holder's. */
    public static Collection<PrivBinding> getPrivBindings(Cred cred) {
        List<PrivBinding> result = new ArrayList<>(cred.getPrivBindings());
        if (cred.getCredHolder() != null) result.addAll(cred.getCredHolder().getPrivBindings());
        return result;
    }

    public static Criteria addAccountCriteria(EvtAccountRef accountRef, Criteria criteria) {
        if (accountRef != null) criteria.add(Restrictions.eq("account.unid", accountRef.getUnid()));
        return criteria;
    }

    /** Forgets what the door holds, so that everything is sent again. */
    public static void clearSyncState(Session session, Door door) {
        beginTransactionIfNotActive(session);
        for (Object e : session.createCriteria(SyncStateElement.class)
                .add(Restrictions.eq("destinationType", SyncDestinationType.DEV))
                .add(Restrictions.eq("destinationKey", String.valueOf(door.getUnid()))).list()) {
            session.delete(e);
        }
    }
}
