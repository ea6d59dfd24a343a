// Stand-in for the host platform's class z9.util.Logging.
package z9.util;

import z9.om.evt.Evt;

public class Logging {
    public static String evtToString(Evt evt) {
        if (evt == null) return "Evt[null]";
        return "Evt[unid=" + evt.getUnid() + " " + evt.getEvtCode() + (evt.getEvtSubCode() == null ? "" : "/" + evt.getEvtSubCode())
                + " dev=" + evt.getDevUnid() + " cred=" + evt.getCredUnid() + " credHolder=" + evt.getCredHolderUnid()
                + " hwTime=" + evt.getHwDateTime() + " external=" + evt.getExternalEvtCodeId() + " " + evt.getExternalEvtCodeText()
                + " data=" + evt.getData() + "]";
    }
}
