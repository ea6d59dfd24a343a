// Stand-in for the host platform's class z9.db.SessionHolder.
package z9.db;

import org.hibernate.Session;

public class SessionHolder {
    private final Session session;

    public SessionHolder(Session session) { this.session = session; }

    public Session getSession() { return session; }
}
