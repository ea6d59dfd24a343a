// Stand-in for the host platform's class z9.om.dev.DoorConfig.
package z9.om.dev;

import javax.persistence.*;

@Entity
public class DoorConfig {
    @Id @GeneratedValue private Integer unid;
    @Embedded private ApbConfig apbConfig;
    @ManyToOne private MultiCredDoorAccessRestriction multiCredDoorAccessRestriction;
    @Embedded private DoorMode defaultDoorMode;
    private Boolean disableEncryption;
    private Boolean devActionsDisabled;
    private Boolean ignoreParentEmergencyStaticStateLocked;
    private Boolean ignoreParentEmergencyStaticStateUnlocked;

    public ApbConfig getApbConfig() { return apbConfig; }
    public void setApbConfig(ApbConfig apbConfig) { this.apbConfig = apbConfig; }
    public MultiCredDoorAccessRestriction getMultiCredDoorAccessRestriction() { return multiCredDoorAccessRestriction; }
    public void setMultiCredDoorAccessRestriction(MultiCredDoorAccessRestriction r) { this.multiCredDoorAccessRestriction = r; }
    public DoorMode getDefaultDoorMode() { return defaultDoorMode; }
    public void setDefaultDoorMode(DoorMode defaultDoorMode) { this.defaultDoorMode = defaultDoorMode; }
    public Boolean getDisableEncryption() { return disableEncryption; }
    public Boolean getDevActionsDisabled() { return devActionsDisabled; }
    public void setDevActionsDisabled(Boolean devActionsDisabled) { this.devActionsDisabled = devActionsDisabled; }
    public Boolean getIgnoreParentEmergencyStaticStateLocked() { return ignoreParentEmergencyStaticStateLocked; }
    public void setIgnoreParentEmergencyStaticStateLocked(Boolean b) { this.ignoreParentEmergencyStaticStateLocked = b; }
    public Boolean getIgnoreParentEmergencyStaticStateUnlocked() { return ignoreParentEmergencyStaticStateUnlocked; }
    public void setIgnoreParentEmergencyStaticStateUnlocked(Boolean b) { this.ignoreParentEmergencyStaticStateUnlocked = b; }
}
