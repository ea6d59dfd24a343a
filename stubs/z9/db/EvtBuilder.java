// Stand-in for the host platform's class z9.db.EvtBuilder.
package z9.db;

import java.util.EnumSet;
import java.util.Set;
import java.util.stream.Collectors;
import org.joda.time.DateTime;
import z9.om.cred.Cred;
import z9.om.credholder.CredHolder;
import z9.om.dev.Dev;
import z9.om.dev.state.DevAspect;
import z9.om.evt.*;

/** Collects an event's values; DbFacade.saveEvt stores what build() returns. */
public class EvtBuilder {
    /** A hardware time further ahead of this host's clock than this is marked INACCURATE_HW_TIME. */
    private static final long MAX_HW_TIME_AHEAD_MILLIS = 5 * 60 * 1000L;

    private final Evt evt = new Evt();
    private final Set<EvtModifier> modifiers = EnumSet.noneOf(EvtModifier.class);

    public EvtBuilder(EvtCode evtCode) { evt.setEvtCode(evtCode); }

    public EvtBuilder evtSubCode(EvtSubCode evtSubCode) { evt.setEvtSubCode(evtSubCode); return this; }
    public EvtBuilder data(String data) { evt.setData(data); return this; }
    public EvtBuilder devAspect(DevAspect devAspect) { evt.setDevAspect(devAspect); return this; }
    public EvtBuilder evtModifier(EvtModifier modifier) { modifiers.add(modifier); return this; }
    public EvtBuilder externalEvtCodeId(String s) { evt.setExternalEvtCodeId(s); return this; }
    public EvtBuilder externalEvtCodeText(String s) { evt.setExternalEvtCodeText(s); return this; }
    public EvtBuilder externalSubCodeId(String s) { evt.setExternalSubCodeId(s); return this; }
    public EvtBuilder externalSubCodeText(String s) { evt.setExternalSubCodeText(s); return this; }

    public EvtBuilder evtDevRef(EvtDevRef ref) {
        evt.setDevUnid(ref.getUnid());
        evt.setDevExternalId(ref.getExternalId());
        return this;
    }

    /** The device; its account and partition too, unless already given. */
    public EvtBuilder dev(Dev dev) {
        evt.setDevUnid(dev.getUnid());
        evt.setDevExternalId(dev.getExternalId());
        if (evt.getAccountUnid() == null && dev.getAccount() != null) evt.setAccountUnid(dev.getAccount().getUnid());
        if (evt.getPartitionUnid() == null && dev.getPartition() != null) evt.setPartitionUnid(dev.getPartition().getUnid());
        return this;
    }

    public EvtBuilder evtAccountRef(EvtAccountRef ref) { evt.setAccountUnid(ref == null ? null : ref.getUnid()); return this; }
    public EvtBuilder evtPartitionRef(EvtPartitionRef ref) { evt.setPartitionUnid(ref == null ? null : ref.getUnid()); return this; }

    /** Sets the hardware time, marked INACCURATE_HW_TIME when it is ahead of this host's clock. */
    public EvtBuilder hwDateTime_CheckAccuracy(DateTime hwDateTime) {
        evt.setHwDateTime(hwDateTime.toDate());
        if (hwDateTime.isAfter(System.currentTimeMillis() + MAX_HW_TIME_AHEAD_MILLIS)) modifiers.add(EvtModifier.INACCURATE_HW_TIME);
        return this;
    }

    public EvtBuilder credAndCredHolder(Cred cred) {
        evt.setCredUnid(cred.getUnid());
        if (cred.getCardPin() != null && cred.getCardPin().getCredNum() != null) evt.setCredNum(cred.getCardPin().getCredNum().toString());
        if (cred.getCredHolder() != null) credHolder(cred.getCredHolder());
        return this;
    }

    public EvtBuilder credHolder(CredHolder credHolder) { evt.setCredHolderUnid(credHolder.getUnid()); return this; }

    /** A presented credential that matched no Cred. */
    public EvtBuilder evtCredRef(EvtCredRef ref) {
        evt.setCredNum(ref.getCredNum() == null ? null : ref.getCredNum().toString());
        evt.setFacilityCode(ref.getFacilityCode());
        return this;
    }

    public Evt build() {
        evt.setModifiers(modifiers.isEmpty() ? null : modifiers.stream().map(Enum::name).collect(Collectors.joining(",")));
        return evt;
    }
}
