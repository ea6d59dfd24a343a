// Stand-in for the host platform's class z9.drivers.SkipDomainObjectException.
package z9.drivers;

public class SkipDomainObjectException extends UnconvertableDomainObjectException {
    public SkipDomainObjectException(String message) { super(message); }
}
