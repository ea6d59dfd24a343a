// Stand-in for the host platform's class z9.db.devstatedelta.CommStateDelta.
package z9.db.devstatedelta;

import z9.db.EvtBuilder;
import z9.om.dev.state.CommState;

public class CommStateDelta extends DevAspectStateDelta {
    private final EvtBuilder evtBuilder;

    public CommStateDelta(CommState state) { this(state, null); }
    /** evtBuilder: the event saved when the stored comm state changes. */
    public CommStateDelta(CommState state, EvtBuilder evtBuilder) { super(null, state); this.evtBuilder = evtBuilder; }

    public EvtBuilder getEvtBuilder() { return evtBuilder; }
}
