// Stand-in for the host platform's class z9.om.sync.SyncObjType.
package z9.om.sync;

import z9.om.cred.Cred;
import z9.om.cred.bio.BioSampleData;
import z9.om.cred.dataformat.binary.BinaryFormat;
import z9.om.cred.priv.Priv;
import z9.om.credholder.CredHolder;
import z9.om.dev.Dev;
import z9.om.sched.Hol;
import z9.om.sched.HolType;
import z9.om.sched.Sched;

public enum SyncObjType {
    DATA_FORMAT(BinaryFormat.class), HOL_TYPE(HolType.class), HOL(Hol.class), SCHED(Sched.class), PRIV(Priv.class),
    CRED(Cred.class), CRED_HOLDER(CredHolder.class), BIO_SAMPLE_DATA(BioSampleData.class), DEV(Dev.class);

    private final Class<?> domainClass;

    SyncObjType(Class<?> domainClass) { this.domainClass = domainClass; }

    @SuppressWarnings("rawtypes")
    public Class getDomainClass() { return domainClass; }

    /** The first type whose domain class is the class or one of its supertypes, else null. */
    public static SyncObjType forClass(Class<?> c) {
        for (SyncObjType t : values()) if (t.domainClass.isAssignableFrom(c)) return t;
        return null;
    }
}
