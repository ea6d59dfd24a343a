// Stand-in for the host platform's class z9.om.cred.CredTemplate.
package z9.om.cred;

import javax.persistence.*;
import z9.om.Account;

@Entity
public class CredTemplate {
    @Id @GeneratedValue private Integer unid;
    private String tag;
    @ManyToOne private Account account;

    public String getTag() { return tag; }
    public void setTag(String tag) { this.tag = tag; }
    public Account getAccount() { return account; }
    public void setAccount(Account account) { this.account = account; }
}
