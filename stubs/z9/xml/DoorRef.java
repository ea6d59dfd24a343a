// Stand-in for the host platform's class z9.xml.DoorRef.
package z9.xml;

import z9.om.dev.types.Door;

public class DoorRef {
    private final Integer unid;
    private final String name;

    public DoorRef(Door door) { this.unid = door.getUnid(); this.name = door.getName(); }

    public String toString() { return "Door[unid=" + unid + ", name=" + name + "]"; }
}
