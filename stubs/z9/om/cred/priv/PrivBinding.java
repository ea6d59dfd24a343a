// Stand-in for the host platform's class z9.om.cred.priv.PrivBinding.
package z9.om.cred.priv;

import java.util.Date;
import javax.persistence.*;
import org.hibernate.annotations.DiscriminatorOptions;
import z9.om.dev.Dev;
import z9.om.sched.SchedRestriction;

@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorOptions(force = true) // Priv's collections of one binding kind load only that kind
public abstract class PrivBinding {
    @Id @GeneratedValue private Integer unid;
    @ManyToOne private Priv priv;
    @ManyToOne private Dev devAsDoorAccessPriv;
    @Embedded private SchedRestriction schedRestriction;
    @Temporal(TemporalType.TIMESTAMP) private Date effective;
    @Temporal(TemporalType.TIMESTAMP) private Date expires;

    public Integer getUnid() { return unid; }
    public Priv getPriv() { return priv; }
    public void setPriv(Priv priv) { this.priv = priv; }
    public Dev getDevAsDoorAccessPriv() { return devAsDoorAccessPriv; }
    public void setDevAsDoorAccessPriv(Dev dev) { this.devAsDoorAccessPriv = dev; }
    public SchedRestriction getSchedRestriction() { return schedRestriction; }
    public void setSchedRestriction(SchedRestriction schedRestriction) { this.schedRestriction = schedRestriction; }
    public Date getEffective() { return effective; }
    public void setEffective(Date effective) { this.effective = effective; }
    public Date getExpires() { return expires; }
    public void setExpires(Date expires) { this.expires = expires; }

    @Override public String toString() { return getClass().getSimpleName() + "[unid=" + unid + "]"; }
}
