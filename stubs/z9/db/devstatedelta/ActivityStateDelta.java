// Stand-in for the host platform's class z9.db.devstatedelta.ActivityStateDelta.
package z9.db.devstatedelta;

import z9.om.dev.state.*;

public class ActivityStateDelta extends DevAspectStateDelta {
    public ActivityStateDelta(DevAspect aspect, ActivityState state) { super(aspect, state); }
}
