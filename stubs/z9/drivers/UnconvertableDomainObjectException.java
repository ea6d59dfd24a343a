// Stand-in for the host platform's class z9.drivers.UnconvertableDomainObjectException.
package z9.drivers;

public class UnconvertableDomainObjectException extends Exception {
    public UnconvertableDomainObjectException(String message) { super(message); }
}
