// Stand-in for the host platform's class z9.om.dev.state.BatteryState.
package z9.om.dev.state;

public enum BatteryState { BATTERY_OK, BATTERY_FAIL }
