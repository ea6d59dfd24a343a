// Stand-in for the host platform's class z9.om.cred.priv.Role.
package z9.om.cred.priv;

import javax.persistence.Entity;

@Entity
public class Role extends Priv {
    public Role() { super(PrivType.ROLE); }
}
