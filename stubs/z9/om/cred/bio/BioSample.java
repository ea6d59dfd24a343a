// Stand-in for the host platform's class z9.om.cred.bio.BioSample.
package z9.om.cred.bio;

import java.util.Date;
import javax.persistence.*;
import z9.om.cred.Cred;

@Entity
public class BioSample {
    @Id @GeneratedValue private Integer unid;
    @ManyToOne private Cred cred;
    private Integer num;
    private Boolean enabled;
    @Enumerated(EnumType.STRING) private BioTechnology technology;
    @Enumerated(EnumType.STRING) private BioAspect aspect;
    @Enumerated(EnumType.STRING) private BioFormat format;
    private Boolean duress;
    @Temporal(TemporalType.TIMESTAMP) private Date enrolled;
    private String enrolledBy;
    @Enumerated(EnumType.STRING) private BioSampleSource source;
    private Integer formatVersionMajor;
    private Integer formatVersionMinor;
    @OneToOne(cascade = CascadeType.ALL) private BioSampleData data;

    public Integer getUnid() { return unid; }
    public Cred getCred() { return cred; }
    public void setCred(Cred cred) { this.cred = cred; }
    public int getNum() { return num == null ? 0 : num; }
    public void setNum(int num) { this.num = num; }
    public boolean getEnabled() { return Boolean.TRUE.equals(enabled); }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public BioTechnology getTechnology() { return technology; }
    public void setTechnology(BioTechnology technology) { this.technology = technology; }
    public BioAspect getAspect() { return aspect; }
    public void setAspect(BioAspect aspect) { this.aspect = aspect; }
    public BioFormat getFormat() { return format; }
    public void setFormat(BioFormat format) { this.format = format; }
    public Boolean getDuress() { return duress; }
    public void setDuress(Boolean duress) { this.duress = duress; }
    public Date getEnrolled() { return enrolled; }
    public void setEnrolled(Date enrolled) { this.enrolled = enrolled; }
    public String getEnrolledBy() { return enrolledBy; }
    public void setEnrolledBy(String enrolledBy) { this.enrolledBy = enrolledBy; }
    public BioSampleSource getSource() { return source; }
    public void setSource(BioSampleSource source) { this.source = source; }
    public Integer getFormatVersionMajor() { return formatVersionMajor; }
    public void setFormatVersionMajor(Integer formatVersionMajor) { this.formatVersionMajor = formatVersionMajor; }
    public Integer getFormatVersionMinor() { return formatVersionMinor; }
    public void setFormatVersionMinor(Integer formatVersionMinor) { this.formatVersionMinor = formatVersionMinor; }
    public BioSampleData getData() { return data; }
    public void setData(BioSampleData data) { this.data = data; }
}
