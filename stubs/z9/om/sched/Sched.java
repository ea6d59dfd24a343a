// Stand-in for the host platform's class z9.om.sched.Sched.
package z9.om.sched;

import java.util.HashSet;
import java.util.Set;
import javax.persistence.*;
import z9.om.IntUnique;

@Entity
public class Sched implements IntUnique {
    @Id @GeneratedValue private Integer unid;
    @Version @Column(columnDefinition = "integer default 0 not null") private Integer version;
    @OneToMany(mappedBy = "sched", cascade = CascadeType.ALL) private Set<SchedElement> elements = new HashSet<>();

    public Integer getUnid() { return unid; }
    public Integer getVersion() { return version; }
    public Set<SchedElement> getElements() { return elements; }
}
