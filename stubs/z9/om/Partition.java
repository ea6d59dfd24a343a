// Stand-in for the host platform's class z9.om.Partition.
package z9.om;

import javax.persistence.*;

@Entity
@javax.persistence.Table(name = "DevPartition")
public class Partition {
    @Id @GeneratedValue private Integer unid;

    public Integer getUnid() { return unid; }
}
