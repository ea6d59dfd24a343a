// Stand-in for the host platform's class z9.webserver.ServiceUnavailableException.
package z9.webserver;

public class ServiceUnavailableException extends HttpStatusCodeException {
    public ServiceUnavailableException(String message) { super(503, message); }
}
