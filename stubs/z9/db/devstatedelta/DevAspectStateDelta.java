// Stand-in for the host platform's class z9.db.devstatedelta.DevAspectStateDelta.
package z9.db.devstatedelta;

import z9.om.dev.state.DevAspect;

public abstract class DevAspectStateDelta {
    private final DevAspect aspect;
    private final String value;

    protected DevAspectStateDelta(DevAspect aspect, Object value) {
        this.aspect = aspect;
        this.value = value == null ? null : value.toString();
    }

    public DevAspect getAspect() { return aspect; }
    public String getValue() { return value; }
    /** The kind of state this delta sets, e.g. "CommState". */
    public String getKind() { return getClass().getSimpleName().replaceFirst("Delta$", ""); }
    public String toString() { return getKind() + (aspect == null ? "" : "[" + aspect + "]") + "=" + value; }
}
