// Stand-in for the host platform's class z9.om.sched.SchedElement.
package z9.om.sched;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import javax.persistence.*;

@Entity
public class SchedElement {
    @Id @GeneratedValue private Integer unid;
    @ManyToOne private Sched sched;
    @ElementCollection @Enumerated(EnumType.STRING) private Set<SchedDay> schedDays = new HashSet<>();
    private Boolean holidays;
    @ManyToMany private Set<HolType> holTypes = new HashSet<>();
    @Temporal(TemporalType.TIME) private Date start;
    @Temporal(TemporalType.TIME) private Date stop;

    public Integer getUnid() { return unid; }
    public void setSched(Sched sched) { this.sched = sched; }
    public Set<SchedDay> getSchedDays() { return schedDays; }
    public boolean isHolidays() { return Boolean.TRUE.equals(holidays); }
    public Set<HolType> getHolTypes() { return holTypes; }
    public Date getStart() { return start; }
    public void setStart(Date start) { this.start = start; }
    public Date getStop() { return stop; }
    public void setStop(Date stop) { this.stop = stop; }
}
