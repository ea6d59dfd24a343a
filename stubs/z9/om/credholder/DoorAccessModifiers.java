// Stand-in for the host platform's class z9.om.credholder.DoorAccessModifiers.
package z9.om.credholder;

import javax.persistence.Embeddable;

@Embeddable
public class DoorAccessModifiers {
    private Boolean administrator;
    private Boolean extDoorTime;
    private Boolean firstCredUnlock;

    public Boolean getAdministrator() { return administrator; }
    public Boolean getExtDoorTime() { return extDoorTime; }
    public Boolean getFirstCredUnlock() { return firstCredUnlock; }
    public void setFirstCredUnlock(Boolean firstCredUnlock) { this.firstCredUnlock = firstCredUnlock; }
}
