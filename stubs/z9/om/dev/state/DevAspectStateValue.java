// Stand-in for the host platform's class z9.om.dev.state.DevAspectStateValue.
package z9.om.dev.state;

import java.util.Date;
import javax.persistence.*;

@Entity
public class DevAspectStateValue {
    @Id @GeneratedValue private Integer unid;
    private Integer devUnid;
    private String kind;
    @Enumerated(EnumType.STRING) private DevAspect aspect;
    @Column(name = "stateValue", length = 4000) private String value;
    @Temporal(TemporalType.TIMESTAMP) private Date updated;

    public void setDevUnid(Integer devUnid) { this.devUnid = devUnid; }
    public String getKind() { return kind; }
    public void setKind(String kind) { this.kind = kind; }
    public DevAspect getAspect() { return aspect; }
    public void setAspect(DevAspect aspect) { this.aspect = aspect; }
    public String getValue() { return value; }
    public void setValue(String value) { this.value = value; }
    public void setUpdated(Date updated) { this.updated = updated; }
}
