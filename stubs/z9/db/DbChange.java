// Stand-in for the host platform's class z9.db.DbChange.
package z9.db;

public class DbChange {
    private final DbChangeOp op;
    private final Class<?> clazz;
    private final Integer unid;

    public DbChange(DbChangeOp op, Class<?> clazz, Integer unid) { this.op = op; this.clazz = clazz; this.unid = unid; }

    public DbChangeOp getOp() { return op; }
    public Class<?> getClazz() { return clazz; }
    public Integer getUnid() { return unid; }
    public String toString() { return "DbChange[" + op + " " + clazz.getSimpleName() + " " + unid + "]"; }
}
