package biz.fenrevo.authentication.jsf.components;

import biz.fenrevo.authentication.api.AuthenticationException;
import biz.fenrevo.authentication.api.Authenticator;
import biz.fenrevo.authentication.api.context.AuthenticationContext;
import biz.fenrevo.util.service.core.ServiceLocatorUtil;

import javax.faces.application.FacesMessage;
import javax.faces.component.UIComponentBase;
import javax.faces.context.FacesContext;
import javax.faces.event.ActionEvent;

/**
 * Log in component of JSF.
 */
public class LoginComponent extends UIComponentBase {

    protected enum PropertyKeys {
        /**
         * Principal.
         */
        principal,
        /**
         * Credential.
         */
        credential,
        /**
         * Keep current session yes/no.
         */
        keepCurrentSession,
        /**
         * URL for redirecting.
         */
        url;

        private String toString;

        PropertyKeys() {
        }

        PropertyKeys(final String toString) {
            this.toString = toString;
        }

        public String getToString() {
            return toString;
        }

        public void setToString(final String toString) {
            this.toString = toString;
        }

        @Override
        public String toString() {
            // All constants use the no-argument constructor, so the state key falls back to the
            // enum name unless setToString was called.
            return ((this.toString != null) ? this.toString : super.toString());
        }
    }

    public final AuthenticationContext getAuthenticationContext() {
        return AuthenticationContext.getCurrentInstance();
    }

    protected Authenticator getAuthenticator() {
        // Looked up on every call instead of being cached in the component.
        return ServiceLocatorUtil.getService(Authenticator.class);
    }

    /**
     * Get credential attribute.
     *
     * @return Credential.
     */
    public String getCredential() {
        return (String) getStateHelper().eval(PropertyKeys.credential);
    }

    @Override
    public String getFamily() {
        return "javax.faces.NamingContainer";
    }

    /**
     * Get principal attribute.
     *
     * @return Principal.
     */
    public String getPrincipal() {
        return (String) getStateHelper().eval(PropertyKeys.principal);
    }

    /**
     * Check authentication.
     *
     * @return True if the user is authenticated otherwise false.
     */
    public boolean isAuthenticated() {
        return getAuthenticationContext().isAuthenticated();
    }

    /**
     * Get keep current session attribute.
     *
     * @return True if session needs to be kept open otherwise False.
     */
    public boolean isKeepCurrentSession() {
        // A null value means the flag was never set or was cleared by the last login, and is
        // treated as false.
        if ((Boolean) getStateHelper().eval(PropertyKeys.keepCurrentSession) == null) {
            return false;
        } else {
            return (Boolean) getStateHelper().eval(PropertyKeys.keepCurrentSession);
        }
    }

    private void login() throws AuthenticationException {
        try {
            getAuthenticator().login(getPrincipal(), getCredential(), isKeepCurrentSession());
        } finally {
            // Cleared in the finally block so the principal, credential and keep-session flag
            // never stay in component state after an attempt, whether login succeeded or threw;
            // each new login needs the setters called again.
            getStateHelper().put(PropertyKeys.credential, null);
            getStateHelper().put(PropertyKeys.principal, null);
            getStateHelper().put(PropertyKeys.keepCurrentSession, null);
        }
    }

    /**
     * Login event listener. The name of method is loginEvent and the parameter is an
     * ActionEvent. The purpose of this method to login with principal, credential and keep
     * session.
     *
     * @param event
     *            Action event for login.
     */
    public void loginEvent(final ActionEvent event) {
        FacesContext facesContext = FacesContext.getCurrentInstance();
        try {
            login();
            String contextPath = facesContext.getExternalContext().getRequestContextPath();
            String page = (String) getAttributes().get("url");
            // A null or empty URL means no redirect, and the current view is rendered again.
            if ((page != null) && !page.equals("")) {
                // The page is appended to the context path, e.g. "/app" + "/home.xhtml" gives
                // "/app/home.xhtml", so the page should begin with a slash.
                String url = contextPath + page;
                facesContext.getExternalContext().redirect(url);
                // Tells JSF to skip the remaining lifecycle phases because the redirect already
                // holds the response.
                facesContext.responseComplete();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A null client id makes the message global rather than tied to a component.
            facesContext
                    .addMessage(null, new FacesMessage(FacesMessage.SEVERITY_ERROR,
                            "Login failed!", null));
        }
    }

    /**
     * Logout event listener. The name of method is logoutEvent and the parameter is an ActionEvent.
     * The purpose of this method to logout.
     *
     * @param event
     *            Action event for logout.
     */
    public void logoutEvent(final ActionEvent event) {
        getAuthenticator().logout();
    }

    /**
     * Set credential. The name of method is setCredential and the parameter is a string. This method
     * store the credential for the next login.
     *
     * @param credential
     *            Credential.
     */
    public void setCredential(final String credential) {
        getStateHelper().put(PropertyKeys.credential, credential);
    }

    /**
     * Set keep current session. The name of method is setKeepCurrentSession and the parameter is a
     * boolean. This method store to keep session for the next login.
     *
     * @param keepSession
     *            Keep current/old session yes or no.
     */
    public void setKeepCurrentSession(final boolean keepSession) {
        getStateHelper().put(PropertyKeys.keepCurrentSession, keepSession);
    }

    /**
     * Set principal. The name of method is setPrincipal and the parameter is a string. This method
     * store the principal for the next login.
     *
     * @param principal
     *            Principal.
     */
    public void setPrincipal(final String principal) {
        getStateHelper().put(PropertyKeys.principal, principal);
    }

}
