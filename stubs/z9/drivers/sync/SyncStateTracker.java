// Stand-in for the host platform's class z9.drivers.sync.SyncStateTracker.
package z9.drivers.sync;

import java.io.Serializable;
import java.util.*;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.Hibernate;
import org.hibernate.Session;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import z9.om.Account;
import z9.om.AccountLinked;
import z9.om.IntUnique;
import z9.om.cred.Cred;
import z9.om.credholder.CredHolder;
import z9.om.dev.DevPlatform;
import z9.om.sync.SyncDestinationType;
import z9.om.sync.SyncObjType;
import z9.om.sync.SyncStateElement;

/**
 * What one destination (a door, or another key) holds: one primary SyncStateElement row per
 * (objType, objUnid), plus child rows (parentUnid set) for the linked objects written with it.
 * Keeps no Session: every call gets one.
 */
public class SyncStateTracker implements Serializable {
    private static final Logger logger = LogManager.getLogger(SyncStateTracker.class);

    private final SyncDestinationType destinationType;
    private final String destinationKey;
    private final Integer accountUnid;
    private final String logPrefix;

    public SyncStateTracker(SyncDestinationType destinationType, String destinationKey, Integer accountUnid, DevPlatform devPlatform, String logPrefix) {
        this.destinationType = destinationType;
        this.destinationKey = destinationKey;
        this.accountUnid = accountUnid;
        this.logPrefix = logPrefix;
    }

    /** Nothing to prepare: the rows are read through the Session given to each call. */
    public void open(Session session) {
        if (logger.isDebugEnabled()) logger.debug(logPrefix + "open: " + this);
    }

    public void execute(Session session, SyncUpdateSpec spec) {
        if (logger.isDebugEnabled()) logger.debug(logPrefix + "execute: " + spec);
        execute(session, spec, null);
    }

    private void execute(Session session, SyncUpdateSpec spec, Integer parentUnid) {
        SyncStateElement e = find(session, spec.getObjType(), spec.getObjUnid(), parentUnid);
        if (e != null) for (SyncStateElement child : children(session, e)) session.delete(child);
        if (spec.isDelete()) {
            if (e != null) session.delete(e);
            return;
        }
        if (e == null) {
            e = newElement(spec.getObjType(), spec.getObjUnid(), null);
            e.setParentUnid(parentUnid);
        }
        e.setObjVersion(spec.getObjVersion());
        if (spec.getRemoteTag() != null) e.setRemoteTag(spec.getRemoteTag()); // a spec with no tag keeps the row's slot
        e.setRemoteExtra(spec.getRemoteExtra());
        session.saveOrUpdate(e);
        if (spec.getChildren() != null) for (SyncUpdateSpec child : spec.getChildren()) execute(session, child, e.getUnid());
    }

    public Map<SyncActionType, List<SyncStateElement>> getSyncStateElements_ToProcess(Session session, SyncObjType type, int max) {
        return getSyncStateElements_ToProcess_WithLinked(session, type, Set.of(), max);
    }

    /**
     * DELETE: rows whose object is gone or fails the filters; UPDATE: rows at another version, or whose linked object
     * (a cred's holder) changed since they were written; INSERT: unsaved rows for untracked objects. At most max in all (max <= 0: no limit).
     */
    public Map<SyncActionType, List<SyncStateElement>> getSyncStateElements_ToProcess_WithLinked(Session session, SyncObjType type, Set<SyncObjType> linked, int max) {
        Map<Integer, IntUnique> objs = objects(session, type);
        Map<SyncActionType, List<SyncStateElement>> result = new EnumMap<>(SyncActionType.class);
        for (SyncActionType a : SyncActionType.values()) result.put(a, new ArrayList<>());
        for (SyncStateElement e : primaryRows(session, type)) {
            IntUnique o = objs.remove(e.getObjUnid());
            if (o == null) result.get(SyncActionType.DELETE).add(e);
            else if (!Objects.equals(o.getVersion(), e.getObjVersion()) || linkedChanged(session, e, o, linked)) result.get(SyncActionType.UPDATE).add(e);
        }
        for (IntUnique o : objs.values()) result.get(SyncActionType.INSERT).add(newElement(type, o.getUnid(), o.getVersion()));
        int room = max > 0 ? max : Integer.MAX_VALUE;
        for (SyncActionType a : List.of(SyncActionType.DELETE, SyncActionType.UPDATE, SyncActionType.INSERT)) {
            List<SyncStateElement> list = result.get(a);
            if (list.size() > room) list.subList(room, list.size()).clear();
            room -= list.size();
        }
        return result;
    }

    private boolean linkedChanged(Session session, SyncStateElement row, IntUnique o, Set<SyncObjType> linked) {
        if (!linked.contains(SyncObjType.CRED_HOLDER) || !(o instanceof Cred cred)) return false;
        CredHolder holder = cred.getCredHolder();
        List<SyncStateElement> kids = new ArrayList<>();
        for (SyncStateElement k : children(session, row)) if (k.getObjType() == SyncObjType.CRED_HOLDER) kids.add(k);
        if (holder == null) return !kids.isEmpty();
        return kids.stream().noneMatch(k -> holder.getUnid().equals(k.getObjUnid()) && Objects.equals(holder.getVersion(), k.getObjVersion()));
    }

    /** Rows whose object exists, passes the filters and is at the recorded version. */
    public List<SyncStateElement> getSyncStateElements_NoChange(Session session, SyncObjType type, int max) {
        Map<Integer, IntUnique> objs = objects(session, type);
        List<SyncStateElement> result = new ArrayList<>();
        for (SyncStateElement e : primaryRows(session, type)) {
            IntUnique o = objs.get(e.getObjUnid());
            if (o != null && Objects.equals(o.getVersion(), e.getObjVersion())) result.add(e);
            if (max > 0 && result.size() >= max) break;
        }
        return result;
    }

    public SyncStateElement getPrimarySyncStateElement(Session session, SyncObjType type, int objUnid) {
        return find(session, type, objUnid, null);
    }

    public SyncStateElement getSyncStateElement_MatchingObjUnid(Session session, SyncObjType type, int objUnid) {
        SyncStateElement e = find(session, type, objUnid, null);
        return e != null ? e : (SyncStateElement) rows(session, type).add(Restrictions.eq("objUnid", objUnid)).setMaxResults(1).uniqueResult();
    }

    public List<SyncStateElement> getSyncStateElements_AllForType(Session session, SyncObjType type) {
        return primaryRows(session, type);
    }

    /** The row recorded for a device user id: a CRED_HOLDER or CRED row with objUnid == pin. */
    public SyncStateElement getSyncStateElement_MatchingDeviceIdentity(Session session, int pin) {
        return (SyncStateElement) rows(session, null).add(Restrictions.in("objType", SyncObjType.CRED_HOLDER, SyncObjType.CRED))
            .add(Restrictions.eq("objUnid", pin)).setMaxResults(1).uniqueResult();
    }

    /** Account scope: with an account, an account-linked object must have no account or this one. */
    public boolean passesFilters(Object o) {
        if (accountUnid == null) return true;
        if (!(Hibernate.unproxy(o) instanceof AccountLinked linked)) return true;
        Account account = linked.getAccount();
        return account == null || accountUnid.equals(account.getUnid());
    }

    private Criteria rows(Session session, SyncObjType type) {
        Criteria c = session.createCriteria(SyncStateElement.class)
            .add(Restrictions.eq("destinationType", destinationType))
            .add(Restrictions.eq("destinationKey", destinationKey));
        if (type != null) c.add(Restrictions.eq("objType", type));
        return c.addOrder(Order.asc("objUnid")).addOrder(Order.asc("unid"));
    }

    @SuppressWarnings("unchecked")
    private List<SyncStateElement> primaryRows(Session session, SyncObjType type) {
        return rows(session, type).add(Restrictions.isNull("parentUnid")).list();
    }

    @SuppressWarnings("unchecked")
    private List<SyncStateElement> children(Session session, SyncStateElement parent) {
        return rows(session, null).add(Restrictions.eq("parentUnid", parent.getUnid())).list();
    }

    private SyncStateElement find(Session session, SyncObjType type, Integer objUnid, Integer parentUnid) {
        return (SyncStateElement) rows(session, type).add(Restrictions.eq("objUnid", objUnid))
            .add(parentUnid == null ? Restrictions.isNull("parentUnid") : Restrictions.eq("parentUnid", parentUnid))
            .setMaxResults(1).uniqueResult();
    }

    /** The objects of the type that pass the filters, by unid. */
    private Map<Integer, IntUnique> objects(Session session, SyncObjType type) {
        Map<Integer, IntUnique> result = new LinkedHashMap<>();
        for (Object o : session.createCriteria(type.getDomainClass()).addOrder(Order.asc("unid")).list()) {
            if (passesFilters(o)) result.put(((IntUnique) o).getUnid(), (IntUnique) o);
        }
        return result;
    }

    private SyncStateElement newElement(SyncObjType type, Integer objUnid, Integer objVersion) {
        SyncStateElement e = new SyncStateElement();
        e.setDestinationType(destinationType);
        e.setDestinationKey(destinationKey);
        e.setObjType(type);
        e.setObjUnid(objUnid);
        e.setObjVersion(objVersion);
        return e;
    }

    @Override public String toString() {
        return "SyncStateTracker[" + destinationType + ":" + destinationKey + " account=" + accountUnid + "]";
    }
}
