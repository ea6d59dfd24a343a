// Stand-in for the host platform's class z9.om.sync.SyncObjSubType.
package z9.om.sync;

import z9.om.cred.Cred;
import z9.om.cred.dataformat.binary.BinaryFormat;

public enum SyncObjSubType {
    CRED_DOOR, DATA_FORMAT_BINARY;

    public static SyncObjSubType forObjectIfSyncObj(Object o) {
        if (o instanceof Cred) return CRED_DOOR;
        if (o instanceof BinaryFormat) return DATA_FORMAT_BINARY;
        return null;
    }
}
