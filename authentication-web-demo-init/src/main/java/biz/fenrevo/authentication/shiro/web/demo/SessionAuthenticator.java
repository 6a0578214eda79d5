/*
 * Implements login against the services found through ServiceLocatorUtil and keeps the logged-in
 * principal under one session map key. getPrincipal reads that key back and falls back to the
 * guest principal, so the inherited guest context logic follows the session. Logout drops the
 * whole session, and the key with it.
 */
package biz.fenrevo.authentication.shiro.web.demo;

import biz.fenrevo.authentication.api.AuthenticationException;
import biz.fenrevo.authentication.api.AuthenticationService;
import biz.fenrevo.authentication.api.Authenticator;
import biz.fenrevo.authentication.api.PasswordEncryptor;
import biz.fenrevo.authentication.core.context.GuestAuthenticationContext;
import biz.fenrevo.util.service.core.ServiceLocatorUtil;

import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;

/**
 * Keeps the logged-in principal in the HTTP session; as the authentication context it is that
 * principal, or the guest while nobody is logged in.
 */
public class SessionAuthenticator extends GuestAuthenticationContext implements Authenticator {
    /**
     * The class name prefix keeps the key apart from other session attributes.
     */
    private static final String PRINCIPAL = SessionAuthenticator.class.getName() + ".principal";

    @Override
    public void login(final String principal, final String credential, final boolean keepCurrentSession)
            throws AuthenticationException {
        AuthenticationService authenticationService = ServiceLocatorUtil.getService(AuthenticationService.class);
        // Short-circuit order matters: null input or an inactive principal fails before
        // getCredential runs, which for an unknown principal would throw a different error.
        if (principal == null || credential == null || !authenticationService.isActive(principal)
                || !ServiceLocatorUtil.getService(PasswordEncryptor.class).checkPassword(credential,
                        authenticationService.getCredential(principal))) {
            throw new AuthenticationException("Login failed for [" + principal + "]");
        }
        ExternalContext externalContext = FacesContext.getCurrentInstance().getExternalContext();
        if (!keepCurrentSession) {
            // Dropped before the principal is stored, so it lands in a fresh session.
            externalContext.invalidateSession();
        }
        externalContext.getSessionMap().put(PRINCIPAL, principal);
    }

    @Override
    public void logout() {
        FacesContext.getCurrentInstance().getExternalContext().invalidateSession();
    }

    private String getSessionPrincipal() {
        FacesContext facesContext = FacesContext.getCurrentInstance();
        // Outside a JSF request there is no FacesContext, so no session principal is found.
        return facesContext == null ? null : (String) facesContext.getExternalContext().getSessionMap().get(PRINCIPAL);
    }

    @Override
    protected String getPrincipal() {
        String principal = getSessionPrincipal();
        // Falls back to the guest principal while nobody is logged in.
        return principal == null ? super.getPrincipal() : principal;
    }

    @Override
    public boolean isAuthenticated() {
        // Only a principal stored in the session counts; the guest fallback does not.
        return getSessionPrincipal() != null;
    }
}
