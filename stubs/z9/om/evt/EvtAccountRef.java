// Stand-in for the host platform's class z9.om.evt.EvtAccountRef.
package z9.om.evt;

import java.io.Serializable;
import z9.om.Account;

public class EvtAccountRef implements Serializable {
    private final Integer unid;

    public EvtAccountRef(Account account) { unid = account.getUnid(); }

    public Integer getUnid() { return unid; }
}
