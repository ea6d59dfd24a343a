// Stand-in for the host platform's class z9.db.devstatedelta.PowerStateDelta.
package z9.db.devstatedelta;

import z9.om.dev.state.*;

public class PowerStateDelta extends DevAspectStateDelta {
    public PowerStateDelta(PowerState state) { super(null, state); }
}
