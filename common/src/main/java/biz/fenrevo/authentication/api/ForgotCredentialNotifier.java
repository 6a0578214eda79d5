package biz.fenrevo.authentication.api;

import java.util.Date;

/**
 * Tells the owner of a principal the key with which a forgotten credential can be changed until
 * the expiration.
 */
public interface ForgotCredentialNotifier {

    void notifyAboutChangeRequest(String principal, String requestKey, Date expiration);
}
