// Stand-in for the host platform's class z9.om.Node.
package z9.om;

import javax.persistence.*;

@Entity
public class Node {
    @Id @GeneratedValue private Integer unid;
    private String name;

    public Integer getUnid() { return unid; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
}
