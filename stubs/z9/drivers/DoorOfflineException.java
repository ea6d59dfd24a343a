// Stand-in for the host platform's class z9.drivers.DoorOfflineException.
package z9.drivers;

public class DoorOfflineException extends Exception {
}
