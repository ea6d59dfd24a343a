// Stand-in for the host platform's class z9.om.cred.priv.RolePrivBinding.
package z9.om.cred.priv;

import javax.persistence.*;

@Entity
public class RolePrivBinding extends PrivBinding {
    @ManyToOne private Role role;

    public Role getRole() { return role; }
}
