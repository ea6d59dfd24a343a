// Stand-in for the host platform's class z9.om.dev.state.TamperState.
package z9.om.dev.state;

public enum TamperState { TAMPER, NORMAL }
