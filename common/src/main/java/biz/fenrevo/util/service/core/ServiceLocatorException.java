/*
 * Checked exception that wraps a cause, such as the invalid filter syntax caught in
 * ServiceLocatorUtil.getServices.
 */
package biz.fenrevo.util.service.core;

public class ServiceLocatorException extends Exception {
    private static final long serialVersionUID = 1L;

    public ServiceLocatorException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
