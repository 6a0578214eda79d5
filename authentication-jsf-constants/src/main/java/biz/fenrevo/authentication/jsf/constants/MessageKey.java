package biz.fenrevo.authentication.jsf.constants;

/**
 * <code>MessageKey</code> class contains the keys that reference the message resource bundle.
 */
public class MessageKey {

  /**
   * Fully qualified name of the MessageKey class, used as the prefix of the keys.
   */
  private static final String PREFIX = MessageKey.class.getName();

  /**
   * Login failed error message key.
   */
  public static final String LOGIN_FAILED = PREFIX + ".LOGIN_FAILED";

  /**
   * Login failed because of a system failure error message key.
   */
  public static final String LOGIN_FAILED_SYSTEM_FAILURE = PREFIX
      + ".LOGIN_FAILED_SYSTEM_FAILURE";

  /**
   * Session timeout error message key.
   */
  public static final String SESSION_TIMEOUT = PREFIX + ".SESSION_TIMEOUT";
}
