/*
 * Seeds four demo accounts into the authentication service when the bundle starts. Each account
 * gets a credential from a framework property, or its own principal name if that property is
 * unset. The system, guest and superuser accounts are also bound as the configured resource of
 * their type, unless one is already configured. Existing accounts and bindings are kept, so
 * starting again adds nothing.
 */
package biz.fenrevo.authentication.shiro.web.demo.init;

import biz.fenrevo.authentication.api.AuthenticatedResourceType;
import biz.fenrevo.authentication.api.AuthenticationService;
import biz.fenrevo.authentication.api.AuthenticationServiceException;
import biz.fenrevo.authentication.api.dto.AuthenticatedResource;
import biz.fenrevo.util.service.core.ServiceLocatorUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class DatabaseInit implements BundleActivator {
    private static final String P_SYSTEM = "system";

    private static final String P_GUEST = "guest";

    private static final String P_SUPER_USER = "superuser";

    private static final String P_USER = "user";

    /**
     * Prefix for credential overrides: for example, biz.fenrevo.demo.credential.guest sets the
     * credential of the guest principal.
     */
    private static final String CREDENTIAL_PROPERTY = "biz.fenrevo.demo.credential.";

    private static final Logger LOGGER = Logger.getLogger(DatabaseInit.class.getName());

    /**
     * Creates the authenticated resource for the principal if it does not exist yet, and registers it as the
     * configured resource of the given type when no resource of that type is configured.
     */
    private void initAuthenticatedResource(final AuthenticatedResourceType type, final String principal,
            final String credential, final boolean active) throws AuthenticationServiceException {

        AuthenticationService authenticationService = ServiceLocatorUtil.getService(AuthenticationService.class);
        AuthenticatedResource authenticatedResource = authenticationService.readAuthcResourceByPrincipal(principal);

        // An existing principal is reused unchanged, so a changed credential property does not
        // reach an account that is already stored.
        if (authenticatedResource == null) {
            authenticatedResource = authenticationService.createAuthcResourceWithResource(principal, credential, null,
                    active);
        }

        // A null type means a plain account with no type binding, as used for the user principal.
        if (type != null) {
            // Only the first resource of a type is bound; an existing binding, even to another
            // principal, is left alone.
            if (authenticationService.readAuthcResourceByType(type) == null) {
                authenticationService.createAuthcConfig(type, authenticatedResource.getAuthenticatedResourceId());
            }
        }
    }

    /**
     * The credential of the principal: the framework or system property CREDENTIAL_PROPERTY + principal, or
     * the principal itself when it is not set.
     */
    private static String getCredential(final BundleContext context, final String principal) {
        String credential = context.getProperty(CREDENTIAL_PROPERTY + principal);
        return credential == null ? principal : credential;
    }

    @Override
    public void start(final BundleContext context) throws Exception {
        try {
            // The system and guest accounts are created inactive, while superuser and user are
            // created active.
            initAuthenticatedResource(AuthenticatedResourceType.SYSTEM, P_SYSTEM, getCredential(context, P_SYSTEM),
                    false);
            initAuthenticatedResource(AuthenticatedResourceType.GUEST, P_GUEST, getCredential(context, P_GUEST), false);
            initAuthenticatedResource(AuthenticatedResourceType.SUPER_USER, P_SUPER_USER,
                    getCredential(context, P_SUPER_USER), true);
            initAuthenticatedResource(null, P_USER, getCredential(context, P_USER), true);
        } catch (AuthenticationServiceException e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        }
    }

    /**
     * Stopping leaves the seeded accounts and bindings in place.
     */
    @Override
    public void stop(final BundleContext context) throws Exception {

    }

}
