// Stand-in for the host platform's class z9.om.dev.state.PowerState.
package z9.om.dev.state;

public enum PowerState { PRIMARY_POWER, OFF_PRIMARY_POWER }
