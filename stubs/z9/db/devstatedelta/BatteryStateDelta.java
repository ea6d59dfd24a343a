// Stand-in for the host platform's class z9.db.devstatedelta.BatteryStateDelta.
package z9.db.devstatedelta;

import z9.om.dev.state.*;

public class BatteryStateDelta extends DevAspectStateDelta {
    public BatteryStateDelta(BatteryState state) { super(null, state); }
}
