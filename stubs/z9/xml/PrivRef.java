// Stand-in for the host platform's class z9.xml.PrivRef.
package z9.xml;

import z9.om.cred.priv.Priv;

public class PrivRef {
    private final Integer unid;
    private final String name;

    public PrivRef(Priv priv) { this.unid = priv.getUnid(); this.name = priv.getName(); }

    public String toString() { return "Priv[unid=" + unid + ", name=" + name + "]"; }
}
