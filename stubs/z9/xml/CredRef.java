// Stand-in for the host platform's class z9.xml.CredRef.
package z9.xml;

import z9.om.cred.Cred;

public class CredRef {
    private final Integer unid;
    private final String name;

    public CredRef(Cred cred) { this.unid = cred.getUnid(); this.name = cred.getName(); }

    public String toString() { return "Cred[unid=" + unid + ", name=" + name + "]"; }
}
