// Stand-in for the host platform's class z9.db.devstatedelta.DataDelta.
package z9.db.devstatedelta;

import z9.om.dev.state.*;

public class DataDelta extends DevAspectStateDelta {
    public DataDelta(DevAspect aspect, String data) { super(aspect, data); }
}
