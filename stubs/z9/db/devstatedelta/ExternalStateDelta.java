// Stand-in for the host platform's class z9.db.devstatedelta.ExternalStateDelta.
package z9.db.devstatedelta;

import z9.om.dev.state.*;

public class ExternalStateDelta extends DevAspectStateDelta {
    public ExternalStateDelta(DevAspect aspect, String state) { super(aspect, state); }
}
