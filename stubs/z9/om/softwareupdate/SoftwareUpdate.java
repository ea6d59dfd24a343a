// Stand-in for the host platform's class z9.om.softwareupdate.SoftwareUpdate.
package z9.om.softwareupdate;

import java.io.File;
import java.util.Date;
import javax.persistence.*;
import z9.om.dev.DevMod;
import z9.om.dev.DevPlatform;
import z9.om.dev.DevType;

@Entity
public class SoftwareUpdate {
    @Id @GeneratedValue private Integer unid;
    private String path;
    private String filename;
    private String versionNumber;
    @Temporal(TemporalType.TIMESTAMP) private Date versionTime;
    private String arch;
    @Enumerated(EnumType.STRING) private DevPlatform devPlatform;
    @Enumerated(EnumType.STRING) private DevType devType;
    @Enumerated(EnumType.STRING) private DevMod devMod;

    /** Folder below the software-update root: platform, type and mod ordinals (0 when not set). */
    public static String getDefaultPath(SoftwareUpdate su) {
        return (su.devPlatform == null ? 0 : su.devPlatform.ordinal()) + File.separator
            + (su.devType == null ? 0 : su.devType.ordinal()) + File.separator
            + (su.devMod == null ? 0 : su.devMod.ordinal());
    }

    public Integer getUnid() { return unid; }
    public String getPath() { return path; }
    public void setPath(String path) { this.path = path; }
    public String getFilename() { return filename; }
    public void setFilename(String filename) { this.filename = filename; }
    public String getVersionNumber() { return versionNumber; }
    public void setVersionNumber(String versionNumber) { this.versionNumber = versionNumber; }
    public Date getVersionTime() { return versionTime; }
    public void setVersionTime(Date versionTime) { this.versionTime = versionTime; }
    public String getArch() { return arch; }
    public void setArch(String arch) { this.arch = arch; }
    public DevPlatform getDevPlatform() { return devPlatform; }
    public void setDevPlatform(DevPlatform devPlatform) { this.devPlatform = devPlatform; }
    public DevType getDevType() { return devType; }
    public void setDevType(DevType devType) { this.devType = devType; }
    public DevMod getDevMod() { return devMod; }
    public void setDevMod(DevMod devMod) { this.devMod = devMod; }
}
