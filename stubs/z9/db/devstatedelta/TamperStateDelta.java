// Stand-in for the host platform's class z9.db.devstatedelta.TamperStateDelta.
package z9.db.devstatedelta;

import z9.om.dev.state.*;

public class TamperStateDelta extends DevAspectStateDelta {
    public TamperStateDelta(TamperState state) { super(null, state); }
    public TamperStateDelta(DevAspect aspect, TamperState state) { super(aspect, state); }
}
