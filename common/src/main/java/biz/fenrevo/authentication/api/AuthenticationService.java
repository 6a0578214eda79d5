/*
 * Declares the operations on authenticated resources keyed by principal: creating them from a
 * plain credential, reading, updating, activating, deactivating and deleting them. It also holds
 * the link from each AuthenticatedResourceType to one resource. Credentials go in as plain text,
 * and getCredential returns the stored form, which DatabaseInitIT checks with
 * PasswordEncryptor.checkPassword rather than by comparing strings.
 */
package biz.fenrevo.authentication.api;

import biz.fenrevo.authentication.api.dto.AuthenticatedResource;

import java.util.Date;
import java.util.Locale;

/**
 * Manages the authenticated resources (principal, credential, locale, active flag), the resources
 * configured for each AuthenticatedResourceType, and forgotten credential change requests.
 */
public interface AuthenticationService {

    void activate(String principal);

    void createAuthcConfig(AuthenticatedResourceType type, Long authenticatedResourceId);

    AuthenticatedResource createAuthcResource(Long resourceId, String principal, String plainCredential,
            Locale locale, boolean active);

    AuthenticatedResource createAuthcResourceWithResource(String principal, String plainCredential,
            Locale locale, boolean active);

    void createForgotCredentialChangeRequest(String principal, Date expiration,
            ForgotCredentialNotifier forgotCredentialNotifier);

    AuthenticatedResource createTypedAuthcResourceWithResource(AuthenticatedResourceType type,
            String principal, String plainCredential, Locale locale, boolean active);

    void deactivate(String principal);

    void deleteAuthcResource(String principal);

    String getCredential(String principal);

    boolean isActive(String principal);

    AuthenticatedResource readAuthcResourceByPrincipal(String principal);

    AuthenticatedResource readAuthcResourceByType(AuthenticatedResourceType type);

    void updateAuthcConfig(AuthenticatedResourceType type, Long authenticatedResourceId);

    AuthenticatedResource updateAuthcResource(String principal, String newPrincipal,
            String newPlainCredential, Locale newLocale);

    AuthenticatedResource updateAuthcResourceCredential(String principal, String newPlainCredential);

    /**
     * Takes the old plain credential as well, unlike updateAuthcResourceCredential, which takes
     * only the new one.
     */
    AuthenticatedResource updateAuthcResourceCredentialWithCheck(String principal,
            String oldPlainCredential, String newPlainCredential);

    AuthenticatedResource updateAuthcResourceLocale(String principal, Locale newLocale);

    AuthenticatedResource updateAuthcResourcePrincipal(String principal, String newPrincipal);

    /**
     * Finds the resource by the key of a forgotten-credential request instead of by principal.
     */
    AuthenticatedResource updateForgotAuthcResourceCredential(String requestKey, String newPlainCredential);
}
