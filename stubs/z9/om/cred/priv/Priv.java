// Stand-in for the host platform's class z9.om.cred.priv.Priv.
package z9.om.cred.priv;

import java.util.HashSet;
import java.util.Set;
import javax.persistence.*;
import z9.om.IntUnique;
import z9.om.sched.SchedRestriction;

@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public abstract class Priv implements IntUnique {
    @Id @GeneratedValue private Integer unid;
    @Version @Column(columnDefinition = "integer default 0 not null") private Integer version;
    private String name;
    @Enumerated(EnumType.STRING) private PrivType privType;
    @Embedded private SchedRestriction schedRestriction;
    @OneToMany(mappedBy = "priv") private Set<CredPrivBinding> credPrivBindings = new HashSet<>();
    @OneToMany(mappedBy = "priv") private Set<CredHolderPrivBinding> credHolderPrivBindings = new HashSet<>();

    protected Priv(PrivType privType) { this.privType = privType; }

    public Integer getUnid() { return unid; }
    public Integer getVersion() { return version; }
    public String getName() { return name; }
    public PrivType getPrivType() { return privType; }
    public SchedRestriction getSchedRestriction() { return schedRestriction; }
    public Set<CredPrivBinding> getCredPrivBindings() { return credPrivBindings; }
    public Set<CredHolderPrivBinding> getCredHolderPrivBindings() { return credHolderPrivBindings; }
}
