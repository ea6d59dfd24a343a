// Stand-in for the host platform's class z9.db.importexport.demodata.DevNamer.
package z9.db.importexport.demodata;

import org.hibernate.Session;
import z9.db.UniqueNameHelper;
import z9.om.dev.Dev;
import z9.presentation.StringFormatter;

public class DevNamer {
    private final Session session;

    public DevNamer(Session session) { this.session = session; }

    /** Names the dev "<Type> <n>" with the lowest n no other Dev uses, e.g. "Controller 1". */
    public void setSimpleName(Dev dev) {
        String type = StringFormatter.INSTANCE(null).devTypeToStr(dev.getDevType());
        int n = 1;
        while (UniqueNameHelper.isDevNameTaken(session, dev, type + " " + n)) n++;
        dev.setName(type + " " + n);
    }
}
