/*
 * Remembers the authenticated resource of the current principal. Subclasses supply the principal
 * and the lookup, and getAuthenticatedResource reloads only when nothing is cached or the
 * principal has changed.
 */
package biz.fenrevo.authentication.api.context;

import biz.fenrevo.authentication.api.dto.AuthenticatedResource;

import java.util.Objects;

/**
 * Loads the authenticated resource of the current principal and keeps it while the principal
 * stays the same.
 */
public abstract class AbstractCachedAuthenticationContext extends AuthenticationContext {

    private String cachedPrincipal;

    private AuthenticatedResource cachedAuthenticatedResource;

    @Override
    public synchronized AuthenticatedResource getAuthenticatedResource() {
        String principal = getPrincipal();
        // A null lookup result counts as nothing cached, so a principal without a resource is
        // looked up again on every call. Objects.equals lets a null principal match a cached null.
        if ((cachedAuthenticatedResource == null) || !Objects.equals(principal, cachedPrincipal)) {
            cachedAuthenticatedResource = getAuthenticatedResourceByPrincipal(principal);
            cachedPrincipal = principal;
        }
        return cachedAuthenticatedResource;
    }

    protected abstract AuthenticatedResource getAuthenticatedResourceByPrincipal(String principal);

    protected abstract String getPrincipal();
}
