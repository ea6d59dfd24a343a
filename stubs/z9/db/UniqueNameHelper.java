// Stand-in for the host platform's class z9.db.UniqueNameHelper.
package z9.db;

import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;
import z9.om.dev.Dev;

public class UniqueNameHelper {
    /** Appends " (2)", " (3)", ... to the dev's name while another Dev (saved, or an unsaved sibling) has it. */
    public static void ensureNameUnique_Dev(Dev dev, Session session) {
        String base = dev.getName();
        if (base == null) return;
        String name = base;
        for (int n = 2; isDevNameTaken(session, dev, name); n++) name = base + " (" + n + ")";
        dev.setName(name);
    }

    public static boolean isDevNameTaken(Session session, Dev dev, String name) {
        Dev parent = dev.getPhysicalParent();
        if (parent != null) {
            for (Dev sibling : parent.getPhysicalChildren()) {
                if (sibling != dev && name.equals(sibling.getName())) return true;
            }
        }
        var criteria = session.createCriteria(Dev.class).add(Restrictions.eq("name", name));
        if (dev.getUnid() != null) criteria.add(Restrictions.ne("unid", dev.getUnid()));
        return !criteria.setMaxResults(1).list().isEmpty();
    }
}
