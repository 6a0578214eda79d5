/*
 * Checked exception for a failed authentication, holding only a message.
 */
package biz.fenrevo.authentication.api;

public class AuthenticationException extends Exception {

    private static final long serialVersionUID = 1L;

    public AuthenticationException(final String message) {
        super(message);
    }
}
