// Stand-in for the host platform's class z9.om.sched.SchedRestriction.
package z9.om.sched;

import javax.persistence.*;

@Embeddable
public class SchedRestriction {
    @ManyToOne private Sched sched;
    private Boolean invert;

    public Sched getSched() { return sched; }
    public void setSched(Sched sched) { this.sched = sched; }
    public boolean getInvert() { return Boolean.TRUE.equals(invert); }

    /** Never: inverted with no schedule (inverted "always"). */
    public boolean isNever() { return getInvert() && sched == null; }
    /** No restriction at all: not inverted and no schedule. */
    public boolean isEmpty() { return !getInvert() && sched == null; }
}
