// Stand-in for the host platform's class z9.xml.DevRef.
package z9.xml;

import z9.om.dev.Dev;

public class DevRef {
    private final Integer unid;
    private final String name;

    public DevRef(Dev dev) { this.unid = dev.getUnid(); this.name = dev.getName(); }

    public String toString() { return "Dev[unid=" + unid + ", name=" + name + "]"; }
}
