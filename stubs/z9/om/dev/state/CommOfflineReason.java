// Stand-in for the host platform's class z9.om.dev.state.CommOfflineReason.
package z9.om.dev.state;

public enum CommOfflineReason { }
