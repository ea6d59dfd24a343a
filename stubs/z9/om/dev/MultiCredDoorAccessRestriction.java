// Stand-in for the host platform's class z9.om.dev.MultiCredDoorAccessRestriction.
package z9.om.dev;

import java.util.HashSet;
import java.util.Set;
import javax.persistence.*;

@Entity
public class MultiCredDoorAccessRestriction {
    @Id @GeneratedValue private Integer unid;
    @OneToMany(mappedBy = "restriction", cascade = CascadeType.ALL)
    private Set<MultiCredDoorAccessRestrictionElement> elements = new HashSet<>();

    public Integer getUnid() { return unid; }
    public Set<MultiCredDoorAccessRestrictionElement> getElements() { return elements; }
}
