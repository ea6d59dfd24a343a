// Stand-in for the host platform's class z9.db.DbChangeOp.
package z9.db;

public enum DbChangeOp { INSERT, UPDATE, DELETE }
