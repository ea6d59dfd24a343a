// Stand-in for the host platform's class z9.om.cred.priv.CredPrivBinding.
package z9.om.cred.priv;

import javax.persistence.*;
import z9.om.cred.Cred;

@Entity
public class CredPrivBinding extends PrivBinding {
    @ManyToOne private Cred cred;

    public Cred getCred() { return cred; }
    public void setCred(Cred cred) { this.cred = cred; }
}
