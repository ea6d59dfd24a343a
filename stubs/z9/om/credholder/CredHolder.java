// Stand-in for the host platform's class z9.om.credholder.CredHolder.
package z9.om.credholder;

import java.util.HashSet;
import java.util.Set;
import javax.persistence.*;
import z9.om.Account;
import z9.om.AccountLinked;
import z9.om.IntUnique;
import z9.om.cred.Cred;
import z9.om.cred.priv.CredHolderPrivBinding;

@Entity
public class CredHolder implements IntUnique, AccountLinked {
    @Id @GeneratedValue private Integer unid;
    @Version @Column(columnDefinition = "integer default 0 not null") private Integer version;
    @ManyToOne private Account account;
    private String name;
    private String first;
    private String last;
    private Boolean enabled;
    @Embedded private DoorAccessModifiers doorAccessModifiers;
    @ManyToOne private CredHolderType credHolderType;
    @OneToMany(mappedBy = "credHolder") private Set<Cred> creds = new HashSet<>();
    @OneToMany(mappedBy = "credHolder", cascade = CascadeType.ALL) private Set<CredHolderPrivBinding> privBindings = new HashSet<>();

    public Integer getUnid() { return unid; }
    public Integer getVersion() { return version; }
    public Account getAccount() { return account; }
    public void setAccount(Account account) { this.account = account; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getFirst() { return first; }
    public String getLast() { return last; }
    public boolean getEnabled() { return Boolean.TRUE.equals(enabled); }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public DoorAccessModifiers getDoorAccessModifiers() { return doorAccessModifiers; }
    public void setDoorAccessModifiers(DoorAccessModifiers m) { this.doorAccessModifiers = m; }
    public CredHolderType getCredHolderType() { return credHolderType; }
    public Set<Cred> getCreds() { return creds; }
    public Set<CredHolderPrivBinding> getPrivBindings() { return privBindings; }
}
