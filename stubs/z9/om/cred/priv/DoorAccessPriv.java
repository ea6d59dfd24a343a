// Stand-in for the host platform's class z9.om.cred.priv.DoorAccessPriv.
package z9.om.cred.priv;

import java.util.HashSet;
import java.util.Set;
import javax.persistence.*;

@Entity
public class DoorAccessPriv extends Priv {
    @OneToMany(mappedBy = "doorAccessPriv", cascade = CascadeType.ALL)
    private Set<DoorAccessPrivElement> elements = new HashSet<>();

    public DoorAccessPriv() { super(PrivType.DOOR); }

    public Set<DoorAccessPrivElement> getElements() { return elements; }
}
