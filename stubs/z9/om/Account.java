// Stand-in for the host platform's class z9.om.Account.
package z9.om;

import javax.persistence.*;

@Entity
public class Account {
    @Id @GeneratedValue private Integer unid;

    public Integer getUnid() { return unid; }
}
