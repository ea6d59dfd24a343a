// Stand-in for the host platform's class z9.om.dev.ApbConfig.
package z9.om.dev;

import javax.persistence.*;

@Embeddable
public class ApbConfig {
    @Enumerated(EnumType.STRING) private ApbMethod apbMethod;
    private Boolean apbTimed;
    private Integer apbTimedDuration;

    public ApbMethod getApbMethod() { return apbMethod; }
    public void setApbMethod(ApbMethod apbMethod) { this.apbMethod = apbMethod; }
    public Boolean getApbTimed() { return apbTimed; }
    public void setApbTimed(Boolean apbTimed) { this.apbTimed = apbTimed; }
    public Integer getApbTimedDuration() { return apbTimedDuration; }
    public void setApbTimedDuration(Integer apbTimedDuration) { this.apbTimedDuration = apbTimedDuration; }
}
