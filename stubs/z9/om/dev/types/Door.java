// Stand-in for the host platform's class z9.om.dev.types.Door.
package z9.om.dev.types;

import javax.persistence.*;
import z9.om.dev.Dev;
import z9.om.dev.DevType;
import z9.om.dev.DoorConfig;

@Entity
public class Door extends Dev {
    @OneToOne(cascade = CascadeType.ALL) private DoorConfig doorConfig = new DoorConfig();

    public Door() { setDevType(DevType.DOOR); }

    public DoorConfig getDoorConfig() {
        if (doorConfig == null) doorConfig = new DoorConfig(); // saved by the cascade
        return doorConfig;
    }
}
