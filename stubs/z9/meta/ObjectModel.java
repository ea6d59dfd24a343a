// Stand-in for the host platform's class z9.meta.ObjectModel.
package z9.meta;

import org.hibernate.Hibernate;

public class ObjectModel {
    /** Joda-Time pattern of the ISO dates the host stores as text. */
    public static final String ISO_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZZ";

    /** Casts the object, or the entity behind a Hibernate proxy. */
    public static <T> T proxySafeCast(Object o, Class<T> cls) {
        return cls.cast(Hibernate.unproxy(o));
    }
}
