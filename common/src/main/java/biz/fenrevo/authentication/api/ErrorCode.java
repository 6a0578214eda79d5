/*
 * Lists the authentication service's failures, each with a MessageFormat pattern that
 * AuthenticationServiceException fills in. Codes whose pattern has {0} expect one argument, and
 * the others expect none.
 */
package biz.fenrevo.authentication.api;

/**
 * The errors of the authentication service, each with its message pattern (java.text.MessageFormat).
 */
public enum ErrorCode {
    AUTHENTICATED_RESOURCE_NOT_FOUND("Authenticated resource not found by principal [{0}]"),
    AUTHENTICATION_CONTEXT_IS_NULL("No authentication context is current"),
    CREDENTIAL_CHECK_FAILED("The credential check failed"),
    FORGOT_PASSWORD_REQUEST_KEY_EXPIRED("The forgot password request key [{0}] has expired"),
    INVALID_FORGOT_PASSWORD_REQUEST_KEY("Invalid forgot password request key [{0}]"),
    PASSWORD_ENCRIPTION_FAILED("The password encryption failed");

    /**
     * MessageFormat rules apply to this text, so a literal single quote added to a pattern would
     * have to be doubled.
     */
    private final String message;

    ErrorCode(final String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
