// Stand-in for the host platform's class z9.om.dev.ControllerConfig.
package z9.om.dev;

import javax.persistence.*;
import z9.om.api.DevCreationTemplateType;

@Embeddable
public class ControllerConfig {
    @Enumerated(EnumType.STRING) @Column(name = "ctrlDevCreationTemplateType")
    private DevCreationTemplateType devCreationTemplateType;
    private String language;
    private Boolean devInitiatesConnection;

    public DevCreationTemplateType getDevCreationTemplateType() { return devCreationTemplateType; }
    public void setDevCreationTemplateType(DevCreationTemplateType t) { this.devCreationTemplateType = t; }
    public String getLanguage() { return language; }
    public void setLanguage(String language) { this.language = language; }
    public Boolean getDevInitiatesConnection() { return devInitiatesConnection; }
    public void setDevInitiatesConnection(Boolean devInitiatesConnection) { this.devInitiatesConnection = devInitiatesConnection; }
}
