package biz.fenrevo.util.lang.validation;

/**
 * Argument checks that throw IllegalArgumentException with the caller's message.
 */
public final class ValidationUtil {

    public static void isNotNull(final Object value, final String message) {
        if (value == null) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * Passes only when a is strictly greater than b.
     */
    public static void isGreaterThan(final long a, final long b, final String message) {
        if (a <= b) {
            throw new IllegalArgumentException(message);
        }
    }

    private ValidationUtil() {
    }
}
