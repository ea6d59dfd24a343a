// Stand-in for the host platform's class z9.om.cred.priv.CredHolderPrivBinding.
package z9.om.cred.priv;

import javax.persistence.*;
import z9.om.credholder.CredHolder;

@Entity
public class CredHolderPrivBinding extends PrivBinding {
    @ManyToOne private CredHolder credHolder;

    public CredHolder getCredHolder() { return credHolder; }
}
