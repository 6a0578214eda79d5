/*
 * Checked exception for an audit event that could not be logged, holding a message or a cause.
 */
package biz.fenrevo.audit.api;

public class EventLoggingException extends Exception {
    private static final long serialVersionUID = 1L;

    public EventLoggingException(final String message) {
        super(message);
    }

    public EventLoggingException(final Throwable cause) {
        super(cause);
    }
}
