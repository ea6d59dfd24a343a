// Stand-in for the host platform's class z9.om.credholder.CredHolderType.
package z9.om.credholder;

import javax.persistence.*;

@Entity
public class CredHolderType {
    @Id @GeneratedValue private Integer unid;

    public Integer getUnid() { return unid; }
}
