// Stand-in for the host platform's class z9.om.dev.types.DevGroup.
package z9.om.dev.types;

import java.util.HashSet;
import java.util.Set;
import javax.persistence.*;
import z9.om.dev.Dev;
import z9.om.dev.DevType;

@Entity
public class DevGroup extends Dev {
    @ManyToMany @JoinTable(name = "DevGroupMember") private Set<Dev> devs = new HashSet<>();

    public DevGroup() { setDevType(DevType.DEV_GROUP); }

    public Set<Dev> getDevs() { return devs; }
}
