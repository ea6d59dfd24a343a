// Stand-in for the host platform's class z9.om.dev.state.DevAspect.
package z9.om.dev.state;

public enum DevAspect {
    SOFTWARE_VERSION, DOOR_FORCED, DOOR_HELD, SECONDARY_TAMPER, TERTIARY_TAMPER, EXTERNAL_0,
    DOOR_OPEN, DOOR_UNLOCKED, SERIAL_NUMBER, LAST_COMM
}
