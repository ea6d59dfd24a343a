// Stand-in for the host platform's class z9.om.evt.EvtDevRef.
package z9.om.evt;

import java.io.Serializable;
import z9.om.dev.Dev;
import z9.om.dev.DevMod;
import z9.om.dev.DevPlatform;
import z9.om.dev.DevType;

/** Serializable copy of a device's identity (no entity reference). */
public class EvtDevRef implements Serializable {
    private Integer unid;
    private String externalId;
    private DevMod devMod;
    private DevPlatform devPlatform;
    private DevType devType;

    public EvtDevRef() { }
    public EvtDevRef(Dev dev) {
        unid = dev.getUnid();
        externalId = dev.getExternalId();
        devMod = dev.getDevMod();
        devPlatform = dev.getDevPlatform();
        devType = dev.getDevType();
    }

    public Integer getUnid() { return unid; }
    public String getExternalId() { return externalId; }
    public void setExternalId(String externalId) { this.externalId = externalId; }
    public DevMod getDevMod() { return devMod; }
    public void setDevMod(DevMod devMod) { this.devMod = devMod; }
    public DevPlatform getDevPlatform() { return devPlatform; }
    public void setDevPlatform(DevPlatform devPlatform) { this.devPlatform = devPlatform; }
    public DevType getDevType() { return devType; }
    public void setDevType(DevType devType) { this.devType = devType; }

    @Override public String toString() {
        return "EvtDevRef[unid=" + unid + ", externalId=" + externalId + ", devMod=" + devMod + "]";
    }
}
