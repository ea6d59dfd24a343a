// Stand-in for the host platform's class z9.om.sched.Hol.
package z9.om.sched;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import javax.persistence.*;
import z9.om.IntUnique;

@Entity
public class Hol implements IntUnique {
    @Id @GeneratedValue private Integer unid;
    @Version @Column(columnDefinition = "integer default 0 not null") private Integer version;
    @Temporal(TemporalType.DATE) private Date date;
    private Integer numDays = 1;
    private Boolean repeat;
    private Boolean allHolTypes;
    @ManyToMany private Set<HolType> holTypes = new HashSet<>();

    public Integer getUnid() { return unid; }
    public Integer getVersion() { return version; }
    public Date getDate() { return date; }
    public void setDate(Date date) { this.date = date; }
    public int getNumDays() { return numDays == null ? 1 : numDays; }
    public boolean isRepeat() { return Boolean.TRUE.equals(repeat); }
    public void setRepeat(boolean repeat) { this.repeat = repeat; }
    public boolean isAllHolTypes() { return Boolean.TRUE.equals(allHolTypes); }
    public Set<HolType> getHolTypes() { return holTypes; }
}
