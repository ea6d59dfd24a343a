// Stand-in for the host platform's class z9.om.cred.priv.DoorAccessPrivElement.
package z9.om.cred.priv;

import java.util.Date;
import javax.persistence.*;
import z9.om.dev.types.DevGroup;
import z9.om.dev.types.Door;
import z9.om.sched.SchedRestriction;

@Entity
public class DoorAccessPrivElement {
    @Id @GeneratedValue private Integer unid;
    @ManyToOne private DoorAccessPriv doorAccessPriv;
    @ManyToOne private Door door;
    @ManyToOne private DevGroup devGroup;
    @Embedded private SchedRestriction schedRestriction;
    @Temporal(TemporalType.TIMESTAMP) private Date expires;

    public Integer getUnid() { return unid; }
    public Door getDoor() { return door; }
    public DevGroup getDevGroup() { return devGroup; }
    public SchedRestriction getSchedRestriction() { return schedRestriction; }
    public Date getExpires() { return expires; }
}
