package biz.fenrevo.authentication.api;

public interface Authenticator {

    /**
     * Logs the principal in, in a new session unless keepCurrentSession is true.
     */
    void login(String principal, String credential, boolean keepCurrentSession) throws AuthenticationException;

    void logout();
}
