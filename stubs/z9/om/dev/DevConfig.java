// Stand-in for the host platform's class z9.om.dev.DevConfig.
package z9.om.dev;

import javax.persistence.*;
import z9.om.api.DevCreationTemplateType;

@Embeddable
public class DevConfig {
    @Enumerated(EnumType.STRING) private DevCreationTemplateType devCreationTemplateType;

    public DevCreationTemplateType getDevCreationTemplateType() { return devCreationTemplateType; }
    public void setDevCreationTemplateType(DevCreationTemplateType t) { this.devCreationTemplateType = t; }
}
