// Stand-in for the host platform's class z9.om.evt.EvtPartitionRef.
package z9.om.evt;

import java.io.Serializable;
import z9.om.Partition;

public class EvtPartitionRef implements Serializable {
    private final Integer unid;

    public EvtPartitionRef(Partition partition) { unid = partition.getUnid(); }

    public Integer getUnid() { return unid; }
}
