// Stand-in for the host platform's class z9.drivers.access.AccessTransaction.
package z9.drivers.access;

import java.util.Date;
import z9.om.cred.Cred;
import z9.om.credholder.CredHolder;
import z9.om.credholder.DoorAccessModifiers;

public class AccessTransaction {
    /** The cred holder's modifiers, or empty ones. */
    public static DoorAccessModifiers getDoorAccessModifiers(Cred cred) {
        CredHolder holder = cred.getCredHolder();
        DoorAccessModifiers mods = holder == null ? null : holder.getDoorAccessModifiers();
        return mods != null ? mods : new DoorAccessModifiers();
    }

    public static Date getEffective(Cred cred) { return cred.getEffective(); }

    public static Date getExpires(Cred cred) { return cred.getExpires(); }
}
