// Stand-in for the host platform's class z9.om.sync.SyncStateElement.
package z9.om.sync;

import javax.persistence.*;

/** One object's sync state at one destination. */
@Entity
public class SyncStateElement {
    @Id @GeneratedValue private Integer unid;
    @Enumerated(EnumType.STRING) private SyncDestinationType destinationType;
    private String destinationKey;
    @Enumerated(EnumType.STRING) private SyncObjType objType;
    private Integer objUnid;
    private Integer objVersion;
    @Column(length = 4000) private String remoteTag;
    @Column(length = 4000) private String remoteExtra;
    private Integer parentUnid; // set on the rows of linked objects written with a primary row (SyncUpdateSpec children)

    public Integer getUnid() { return unid; }
    public void setDestinationType(SyncDestinationType destinationType) { this.destinationType = destinationType; }
    public void setDestinationKey(String destinationKey) { this.destinationKey = destinationKey; }
    public SyncObjType getObjType() { return objType; }
    public void setObjType(SyncObjType objType) { this.objType = objType; }
    public Integer getObjUnid() { return objUnid; }
    public void setObjUnid(Integer objUnid) { this.objUnid = objUnid; }
    public Integer getObjVersion() { return objVersion; }
    public void setObjVersion(Integer objVersion) { this.objVersion = objVersion; }
    public String getRemoteTag() { return remoteTag; }
    public void setRemoteTag(String remoteTag) { this.remoteTag = remoteTag; }
    public String getRemoteExtra() { return remoteExtra; }
    public void setRemoteExtra(String remoteExtra) { this.remoteExtra = remoteExtra; }
    public void setParentUnid(Integer parentUnid) { this.parentUnid = parentUnid; }
}
