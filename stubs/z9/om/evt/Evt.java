// Stand-in for the host platform's class z9.om.evt.Evt.
package z9.om.evt;

import java.util.Date;
import javax.persistence.*;
import z9.om.dev.state.DevAspect;

@Entity
public class Evt {
    @Id @GeneratedValue private Integer unid;
    @Enumerated(EnumType.STRING) private EvtCode evtCode;
    @Enumerated(EnumType.STRING) private EvtSubCode evtSubCode;
    private Integer devUnid;
    private String devExternalId;
    private Integer credUnid;
    private Integer credHolderUnid;
    private String credNum;
    private Integer facilityCode;
    @Column(length = 4000) private String data;
    @Temporal(TemporalType.TIMESTAMP) private Date hwDateTime;
    private String modifiers;
    private String externalEvtCodeId;
    private String externalEvtCodeText;
    private String externalSubCodeId;
    private String externalSubCodeText;
    @Enumerated(EnumType.STRING) private DevAspect devAspect;
    private Integer accountUnid;
    private Integer partitionUnid;
    @Temporal(TemporalType.TIMESTAMP) private Date created;

    public Integer getUnid() { return unid; }
    public EvtCode getEvtCode() { return evtCode; }
    public void setEvtCode(EvtCode evtCode) { this.evtCode = evtCode; }
    public EvtSubCode getEvtSubCode() { return evtSubCode; }
    public void setEvtSubCode(EvtSubCode evtSubCode) { this.evtSubCode = evtSubCode; }
    public Integer getDevUnid() { return devUnid; }
    public void setDevUnid(Integer devUnid) { this.devUnid = devUnid; }
    public String getDevExternalId() { return devExternalId; }
    public void setDevExternalId(String devExternalId) { this.devExternalId = devExternalId; }
    public Integer getCredUnid() { return credUnid; }
    public void setCredUnid(Integer credUnid) { this.credUnid = credUnid; }
    public Integer getCredHolderUnid() { return credHolderUnid; }
    public void setCredHolderUnid(Integer credHolderUnid) { this.credHolderUnid = credHolderUnid; }
    public String getCredNum() { return credNum; }
    public void setCredNum(String credNum) { this.credNum = credNum; }
    public void setFacilityCode(Integer facilityCode) { this.facilityCode = facilityCode; }
    public String getData() { return data; }
    public void setData(String data) { this.data = data; }
    public Date getHwDateTime() { return hwDateTime; }
    public void setHwDateTime(Date hwDateTime) { this.hwDateTime = hwDateTime; }
    public String getModifiers() { return modifiers; }
    public void setModifiers(String modifiers) { this.modifiers = modifiers; }
    public String getExternalEvtCodeId() { return externalEvtCodeId; }
    public void setExternalEvtCodeId(String s) { this.externalEvtCodeId = s; }
    public String getExternalEvtCodeText() { return externalEvtCodeText; }
    public void setExternalEvtCodeText(String s) { this.externalEvtCodeText = s; }
    public String getExternalSubCodeId() { return externalSubCodeId; }
    public void setExternalSubCodeId(String s) { this.externalSubCodeId = s; }
    public String getExternalSubCodeText() { return externalSubCodeText; }
    public void setExternalSubCodeText(String s) { this.externalSubCodeText = s; }
    public DevAspect getDevAspect() { return devAspect; }
    public void setDevAspect(DevAspect devAspect) { this.devAspect = devAspect; }
    public Integer getAccountUnid() { return accountUnid; }
    public void setAccountUnid(Integer accountUnid) { this.accountUnid = accountUnid; }
    public Integer getPartitionUnid() { return partitionUnid; }
    public void setPartitionUnid(Integer partitionUnid) { this.partitionUnid = partitionUnid; }
    public void setCreated(Date created) { this.created = created; }
}
