// Stand-in for the host platform's class z9.om.dev.types.Controller.
package z9.om.dev.types;

import javax.persistence.*;
import z9.om.dev.ControllerConfig;
import z9.om.dev.Dev;
import z9.om.dev.DevType;

@Entity
public class Controller extends Dev {
    @Embedded private ControllerConfig controllerConfig = new ControllerConfig();

    public Controller() { setDevType(DevType.CONTROLLER); }

    public ControllerConfig getControllerConfig() {
        if (controllerConfig == null) controllerConfig = new ControllerConfig(); // a reloaded row with all-null columns
        return controllerConfig;
    }
}
