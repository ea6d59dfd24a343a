// Stand-in for the host platform's class z9.om.evt.EvtNodeRef.
package z9.om.evt;

import java.io.Serializable;

public class EvtNodeRef implements Serializable {
    private final String name;

    public EvtNodeRef(String name) { this.name = name; }

    public String getName() { return name; }
}
