// Stand-in for the host platform's class z9.db.SessionHolder.
package z9.db;

public class SessionHolder {
}
