// Stand-in for the host platform's class z9.db.devstatedelta.CommEncryptionStateDelta.
package z9.db.devstatedelta;

import z9.om.dev.state.*;

public class CommEncryptionStateDelta extends DevAspectStateDelta {
    public CommEncryptionStateDelta(CommEncryptionState state) { super(null, state); }
}
