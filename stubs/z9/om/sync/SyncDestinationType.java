// Stand-in for the host platform's class z9.om.sync.SyncDestinationType.
package z9.om.sync;

public enum SyncDestinationType { DEV }
