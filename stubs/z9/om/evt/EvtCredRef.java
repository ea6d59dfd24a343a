// Stand-in for the host platform's class z9.om.evt.EvtCredRef.
package z9.om.evt;

import java.io.Serializable;
import java.math.BigInteger;

/** A presented credential that matched no Cred. */
public class EvtCredRef implements Serializable {
    private final BigInteger credNum;
    private final Integer facilityCode;

    /** The third value is always null from the driver; its meaning is not known here. */
    public EvtCredRef(BigInteger credNum, Integer facilityCode, Object unused) {
        this.credNum = credNum;
        this.facilityCode = facilityCode;
    }

    public BigInteger getCredNum() { return credNum; }
    public Integer getFacilityCode() { return facilityCode; }
}
