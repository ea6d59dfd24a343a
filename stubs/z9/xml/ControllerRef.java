// Stand-in for the host platform's class z9.xml.ControllerRef.
package z9.xml;

import z9.om.dev.types.Controller;

public class ControllerRef {
    private final Integer unid;
    private final String name;

    public ControllerRef(Controller controller) { this.unid = controller.getUnid(); this.name = controller.getName(); }

    public String toString() { return "Controller[unid=" + unid + ", name=" + name + "]"; }
}
