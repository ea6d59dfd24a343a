// Stand-in for the host platform's class z9.om.dev.Dev.
package z9.om.dev;

import java.util.HashSet;
import java.util.Set;
import javax.persistence.*;
import z9.om.*;

@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public class Dev implements IntUnique, AccountLinked, Partitioned {
    @Id @GeneratedValue private Integer unid;
    @Version @Column(columnDefinition = "integer default 0 not null") private Integer version;
    private String name;
    private String address;
    private String externalId;
    private String serialNum;
    private String timeZone;
    private Boolean ignoreDaylightSavings;
    private Boolean enabled;
    @Enumerated(EnumType.STRING) private DevMod devMod;
    @Enumerated(EnumType.STRING) private DevPlatform devPlatform;
    @Enumerated(EnumType.STRING) private DevType devType;
    @Enumerated(EnumType.STRING) private DevSubType devSubType;
    @Enumerated(EnumType.STRING) private DevUse devUse;
    @ManyToOne private Account account;
    @ManyToOne private Partition partition;
    @ManyToOne private Node node;
    @ManyToOne private Dev physicalParent;
    @OneToMany(mappedBy = "physicalParent") private Set<Dev> physicalChildren = new HashSet<>();
    @Embedded private DevConfig devConfig = new DevConfig();

    public Integer getUnid() { return unid; }
    public Integer getVersion() { return version; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getAddress() { return address; }
    public void setAddress(String address) { this.address = address; }
    public String getExternalId() { return externalId; }
    public void setExternalId(String externalId) { this.externalId = externalId; }
    public String getSerialNum() { return serialNum; }
    public void setSerialNum(String serialNum) { this.serialNum = serialNum; }
    public String getTimeZone() { return timeZone; }
    public void setTimeZone(String timeZone) { this.timeZone = timeZone; }
    public Boolean getIgnoreDaylightSavings() { return ignoreDaylightSavings; }
    public void setIgnoreDaylightSavings(Boolean ignoreDaylightSavings) { this.ignoreDaylightSavings = ignoreDaylightSavings; }
    public boolean getEnabled() { return Boolean.TRUE.equals(enabled); }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public DevMod getDevMod() { return devMod; }
    public void setDevMod(DevMod devMod) { this.devMod = devMod; }
    public DevPlatform getDevPlatform() { return devPlatform; }
    public void setDevPlatform(DevPlatform devPlatform) { this.devPlatform = devPlatform; }
    public DevType getDevType() { return devType; }
    public void setDevType(DevType devType) { this.devType = devType; }
    public DevSubType getDevSubType() { return devSubType; }
    public void setDevSubType(DevSubType devSubType) { this.devSubType = devSubType; }
    public DevUse getDevUse() { return devUse; }
    public void setDevUse(DevUse devUse) { this.devUse = devUse; }
    public Account getAccount() { return account; }
    public void setAccount(Account account) { this.account = account; }
    public Partition getPartition() { return partition; }
    public Node getNode() { return node; }
    public void setNode(Node node) { this.node = node; }
    public Dev getPhysicalParent() { return physicalParent; }
    public void setPhysicalParent(Dev physicalParent) { this.physicalParent = physicalParent; }
    public Set<Dev> getPhysicalChildren() { return physicalChildren; }

    public DevConfig getDevConfig() {
        if (devConfig == null) devConfig = new DevConfig(); // a reloaded row with all-null columns
        return devConfig;
    }
}
