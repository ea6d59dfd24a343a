// Stand-in for the host platform's class z9.drivers.access.RestrictionEvaluator.
package z9.drivers.access;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.hibernate.Hibernate;
import z9.om.dev.Dev;
import z9.om.dev.types.DevGroup;

public class RestrictionEvaluator {
    /** True when the door is a member of the group, or below it or below a member (physical children, nested groups). */
    public static boolean inDevGroup(Integer doorUnid, DevGroup devGroup) {
        return doorUnid != null && devGroup != null && contains(devGroup, doorUnid, new HashSet<>());
    }

    private static boolean contains(Dev dev, Integer doorUnid, Set<Dev> seen) {
        dev = (Dev) Hibernate.unproxy(dev);
        if (!seen.add(dev)) return false;
        if (doorUnid.equals(dev.getUnid())) return true;
        List<Dev> below = new ArrayList<>(dev.getPhysicalChildren());
        if (dev instanceof DevGroup group) below.addAll(group.getDevs());
        for (Dev d : below) if (contains(d, doorUnid, seen)) return true;
        return false;
    }
}
