// Stand-in for the host platform's class z9.db.devstatedelta.CommOfflineReasonDelta.
package z9.db.devstatedelta;

import z9.om.dev.state.*;

public class CommOfflineReasonDelta extends DevAspectStateDelta {
    public CommOfflineReasonDelta(CommOfflineReason reason) { super(null, reason); }
}
