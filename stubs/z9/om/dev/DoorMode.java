// Stand-in for the host platform's class z9.om.dev.DoorMode.
package z9.om.dev;

import javax.persistence.Embeddable;

@Embeddable
public class DoorMode {
    private Boolean firstCredUnlock;

    public Boolean getFirstCredUnlock() { return firstCredUnlock; }
    public void setFirstCredUnlock(Boolean firstCredUnlock) { this.firstCredUnlock = firstCredUnlock; }
}
