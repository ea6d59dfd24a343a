// Stand-in for the host platform's class z9.om.dev.MultiCredDoorAccessRestrictionElement.
package z9.om.dev;

import javax.persistence.*;
import z9.om.credholder.CredHolderType;

@Entity
public class MultiCredDoorAccessRestrictionElement {
    @Id @GeneratedValue private Integer unid;
    @ManyToOne private MultiCredDoorAccessRestriction restriction;
    @ManyToOne private CredHolderType credHolderType;
    private Integer credCount;
    private Boolean noTypeRestriction;
    private String credType;

    public void setRestriction(MultiCredDoorAccessRestriction restriction) { this.restriction = restriction; }
    public CredHolderType getCredHolderType() { return credHolderType; }
    public void setCredHolderType(CredHolderType credHolderType) { this.credHolderType = credHolderType; }
    public int getCredCount() { return credCount == null ? 0 : credCount; }
    public void setCredCount(int credCount) { this.credCount = credCount; }
    public Boolean getNoTypeRestriction() { return noTypeRestriction; }
    public String getCredType() { return credType; }
}
