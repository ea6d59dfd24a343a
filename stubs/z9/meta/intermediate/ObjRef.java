// Stand-in for the host platform's class z9.meta.intermediate.ObjRef.
package z9.meta.intermediate;

import org.hibernate.Hibernate;
import z9.om.IntUnique;

/** A printable reference to a domain object. */
public class ObjRef {
    private final Class<?> cls;
    private final Integer unid;

    public ObjRef(Class<?> cls, Object obj) {
        this.cls = cls;
        this.unid = obj instanceof IntUnique u ? u.getUnid() : null;
    }

    public ObjRef(Object obj) { this(obj == null ? null : Hibernate.getClass(obj), obj); }

    @Override public String toString() { return (cls == null ? "null" : cls.getSimpleName()) + "[unid=" + unid + "]"; }
}
