// Stand-in for the host platform's class z9.om.cred.bio.BioSampleData.
package z9.om.cred.bio;

import java.util.Base64;
import javax.persistence.*;
import z9.om.Account;
import z9.om.AccountLinked;
import z9.om.IntUnique;

@Entity
public class BioSampleData implements IntUnique, AccountLinked {
    @Id @GeneratedValue private Integer unid;
    @Version @Column(columnDefinition = "integer default 0 not null") private Integer version;
    @OneToOne(mappedBy = "data") private BioSample sample;
    @Lob private String bytesBase64;
    private Integer bytesLen;
    @ManyToOne private Account account;

    protected BioSampleData() { }
    public BioSampleData(BioSample sample) { this.sample = sample; }

    public Integer getUnid() { return unid; }
    public Integer getVersion() { return version; }
    public BioSample getSample() { return sample; }
    public String getBytesBase64() { return bytesBase64; }
    public void setBytesBase64(String bytesBase64) { this.bytesBase64 = bytesBase64; }
    public byte[] getBytes() { return bytesBase64 == null ? null : Base64.getMimeDecoder().decode(bytesBase64); }
    public Integer getBytesLen() { return bytesLen; }
    public void setBytesLen(Integer bytesLen) { this.bytesLen = bytesLen; }
    public Account getAccount() { return account; }
    public void setAccount(Account account) { this.account = account; }
}
