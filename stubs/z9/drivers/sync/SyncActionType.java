// Stand-in for the host platform's class z9.drivers.sync.SyncActionType.
package z9.drivers.sync;

public enum SyncActionType { INSERT, UPDATE, DELETE }
