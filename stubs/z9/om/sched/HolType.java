// Stand-in for the host platform's class z9.om.sched.HolType.
package z9.om.sched;

import javax.persistence.*;
import z9.om.IntUnique;

@Entity
public class HolType implements IntUnique {
    @Id @GeneratedValue private Integer unid;
    @Version @Column(columnDefinition = "integer default 0 not null") private Integer version;

    public Integer getUnid() { return unid; }
    public Integer getVersion() { return version; }
}
