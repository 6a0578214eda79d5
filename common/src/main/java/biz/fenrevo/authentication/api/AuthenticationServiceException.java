/*
 * Unchecked exception that carries an ErrorCode. Its message is the code's pattern filled in by
 * MessageFormat with the arguments, or the bare pattern when a cause is wrapped.
 */
package biz.fenrevo.authentication.api;

import java.text.MessageFormat;

public class AuthenticationServiceException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final ErrorCode errorCode;

    public AuthenticationServiceException(final ErrorCode errorCode, final Object... arguments) {
        // Example: AUTHENTICATED_RESOURCE_NOT_FOUND with "bob" gives "Authenticated resource not
        // found by principal [bob]".
        super(MessageFormat.format(errorCode.getMessage(), arguments));
        this.errorCode = errorCode;
    }

    public AuthenticationServiceException(final ErrorCode errorCode, final Throwable cause) {
        // The pattern is not formatted here, so a code with {0} keeps the placeholder in its
        // message.
        super(errorCode.getMessage(), cause);
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
