// Stand-in for the host platform's class z9.drivers.sync.SyncUpdateSpec.
package z9.drivers.sync;

import java.io.Serializable;
import java.util.List;
import org.hibernate.Hibernate;
import z9.om.IntUnique;
import z9.om.sync.SyncObjType;

/** A change to apply to a SyncStateTracker: write (objType, objUnid) at objVersion, or remove it. */
public class SyncUpdateSpec implements Serializable {
    private final SyncObjType objType;
    private final Integer objUnid;
    private final Integer objVersion;
    private final boolean delete;
    private String remoteTag;
    private final String remoteExtra;
    private List<SyncUpdateSpec> children;

    private SyncUpdateSpec(SyncObjType objType, Integer objUnid, Integer objVersion, boolean delete, String remoteTag, String remoteExtra) {
        this.objType = objType;
        this.objUnid = objUnid;
        this.objVersion = objVersion;
        this.delete = delete;
        this.remoteTag = remoteTag;
        this.remoteExtra = remoteExtra;
    }

    public static SyncUpdateSpec buildUpdate(IntUnique o, String remoteTag, String remoteExtra) {
        SyncObjType type = SyncObjType.forClass(Hibernate.getClass(o));
        if (type == null) throw new IllegalArgumentException("Not a synced object: " + o);
        return new SyncUpdateSpec(type, o.getUnid(), o.getVersion(), false, remoteTag, remoteExtra);
    }

    /** obj is not used: the version is given. */
    public static <T extends IntUnique> SyncUpdateSpec buildUpdate(SyncObjType objType, int objUnid, T obj, int objVersion, String remoteTag, String remoteExtra) {
        return new SyncUpdateSpec(objType, objUnid, objVersion, false, remoteTag, remoteExtra);
    }

    public static SyncUpdateSpec buildDelete(Class<?> cls, int objUnid) {
        SyncObjType type = SyncObjType.forClass(cls);
        if (type == null) throw new IllegalArgumentException("Not a synced class: " + cls);
        return new SyncUpdateSpec(type, objUnid, null, true, null, null);
    }

    public SyncObjType getObjType() { return objType; }
    public Integer getObjUnid() { return objUnid; }
    public Integer getObjVersion() { return objVersion; }
    public boolean isDelete() { return delete; }
    public String getRemoteTag() { return remoteTag; }
    public void setRemoteTag(String remoteTag) { this.remoteTag = remoteTag; }
    public String getRemoteExtra() { return remoteExtra; }
    public List<SyncUpdateSpec> getChildren() { return children; }
    public void setChildren(List<SyncUpdateSpec> children) { this.children = children; }

    @Override public String toString() {
        return "SyncUpdateSpec[" + (delete ? "DELETE " : "UPDATE ") + objType + " unid=" + objUnid + " version=" + objVersion
            + " remoteTag=" + remoteTag + " remoteExtra=" + remoteExtra + (children == null || children.isEmpty() ? "" : " children=" + children) + "]";
    }
}
