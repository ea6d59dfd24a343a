// Stand-in for the host platform's class z9.om.cred.Cred.
package z9.om.cred;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import javax.persistence.*;
import z9.om.Account;
import z9.om.AccountLinked;
import z9.om.IntUnique;
import z9.om.cred.bio.BioSample;
import z9.om.cred.priv.CredPrivBinding;
import z9.om.credholder.CredHolder;

@Entity
public class Cred implements IntUnique, AccountLinked {
    @Id @GeneratedValue private Integer unid;
    @Version @Column(columnDefinition = "integer default 0 not null") private Integer version;
    @ManyToOne private Account account;
    @ManyToOne private CredHolder credHolder;
    @ManyToOne private CredTemplate credTemplate;
    private Boolean enabled;
    private Boolean autoSetName;
    private String name;
    private String first;
    private String last;
    @Enumerated(EnumType.STRING) private CredLifecycle lifecycle = CredLifecycle.NORMAL;
    @Embedded private CardPin cardPin;
    @Temporal(TemporalType.TIMESTAMP) private Date effective;
    @Temporal(TemporalType.TIMESTAMP) private Date expires;
    @OneToMany(mappedBy = "cred", cascade = CascadeType.ALL) private Set<CredPrivBinding> privBindings = new HashSet<>();
    @OneToMany(mappedBy = "cred", cascade = CascadeType.ALL) private Set<BioSample> bioSamples = new HashSet<>();

    public Integer getUnid() { return unid; }
    public Integer getVersion() { return version; }
    public Account getAccount() { return account; }
    public void setAccount(Account account) { this.account = account; }
    public CredHolder getCredHolder() { return credHolder; }
    public void setCredHolder(CredHolder credHolder) { this.credHolder = credHolder; }
    public CredTemplate getCredTemplate() { return credTemplate; }
    public void setCredTemplate(CredTemplate credTemplate) { this.credTemplate = credTemplate; }
    public boolean getEnabled() { return Boolean.TRUE.equals(enabled); }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public boolean getAutoSetName() { return Boolean.TRUE.equals(autoSetName); }
    public void setAutoSetName(boolean autoSetName) { this.autoSetName = autoSetName; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getFirst() { return first; }
    public String getLast() { return last; }
    public CredLifecycle getLifecycle() { return lifecycle; }
    public CardPin getCardPin() { return cardPin; }
    public void setCardPin(CardPin cardPin) { this.cardPin = cardPin; }
    public Date getEffective() { return effective; }
    public Date getExpires() { return expires; }
    public Set<CredPrivBinding> getPrivBindings() { return privBindings; }
    public Set<BioSample> getBioSamples() { return bioSamples; }
}
