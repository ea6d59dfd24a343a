// Stand-in for the host platform's class z9.om.api.DevCreationTemplateParams.
package z9.om.api;

import java.util.List;
import org.hibernate.Session;
import z9.om.dev.Dev;
import z9.om.dev.DevMod;

public class DevCreationTemplateParams {
    private final DevCreationTemplateType type;
    private Integer quantity;
    private List<String> doorNames;
    private String serialNum;
    private String externalId;
    private DevMod devMod;

    public DevCreationTemplateParams(DevCreationTemplateType type) { this.type = type; }

    public DevCreationTemplateType getType() { return type; }
    public Integer getQuantity() { return quantity; }
    public void setQuantity(Integer quantity) { this.quantity = quantity; }
    public List<String> getDoorNames() { return doorNames; }
    public void setDoorNames(List<String> doorNames) { this.doorNames = doorNames; }
    public void setSerialNum(String serialNum) { this.serialNum = serialNum; }
    public void setExternalId(String externalId) { this.externalId = externalId; }
    public void setDevMod(DevMod devMod) { this.devMod = devMod; }

    /** Copies the device settings given in these params onto the new device. */
    public void applyTo(Dev dev, Session session) {
        if (serialNum != null) dev.setSerialNum(serialNum);
        if (externalId != null) dev.setExternalId(externalId);
        if (devMod != null) dev.setDevMod(devMod);
    }
}
