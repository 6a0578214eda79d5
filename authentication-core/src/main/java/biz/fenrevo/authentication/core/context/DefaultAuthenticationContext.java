/*
 * Resolves the resource behind a principal through the AuthenticationService found by
 * ServiceLocatorUtil, and falls back to a default resource that each subclass supplies, logging a
 * warning when even that is missing. The same default resource also provides the principal that
 * getPrincipal reports. The guest, superuser and system checks compare the current resource's id
 * with ids held in AuthenticatedResourceTypeCache. isAuthenticated reports false unless a subclass
 * overrides it.
 */
package biz.fenrevo.authentication.core.context;

import biz.fenrevo.authentication.api.AuthenticationService;
import biz.fenrevo.authentication.api.context.AbstractCachedAuthenticationContext;
import biz.fenrevo.authentication.api.dto.AuthenticatedResource;
import biz.fenrevo.authentication.core.AuthenticatedResourceTypeCache;
import biz.fenrevo.util.service.core.ServiceLocatorUtil;

import java.util.logging.Logger;

public abstract class DefaultAuthenticationContext extends AbstractCachedAuthenticationContext {

  private static final Logger LOGGER = Logger.getLogger(DefaultAuthenticationContext.class.getName());

  /**
   * A null principal skips the service call and goes straight to the default resource, as does a
   * principal with no matching resource; the result can still be null when no default is
   * configured.
   */
  protected AuthenticatedResource getAuthenticatedResourceByPrincipal(String principal) {
    AuthenticatedResource authenticatedResource = null;
    if (principal != null) {
      AuthenticationService authenticationService =
          ServiceLocatorUtil.getService(AuthenticationService.class);
      authenticatedResource = authenticationService.readAuthcResourceByPrincipal(principal);
    }
    if (authenticatedResource == null) {
      authenticatedResource = getDefaultAuthenticatedResource();
      if (authenticatedResource == null) {
        LOGGER.warning("!!! Default authenticated resource is not found "
            + "or not configured. Check your authentication config!");
      }
    }
    return authenticatedResource;
  }

  /**
   * Fallback resource for unresolved principals and source of getPrincipal; may return null.
   */
  protected abstract AuthenticatedResource getDefaultAuthenticatedResource();

  @Override
  protected String getPrincipal() {
    AuthenticatedResource defaultAuthenticatedResource = getDefaultAuthenticatedResource();
    if (defaultAuthenticatedResource != null) {
      return defaultAuthenticatedResource.getPrincipal();
    }
    // With no default resource configured, the principal is the empty string rather than null.
    return "";
  }

  @Override
  public boolean isAuthenticated() {
    return false;
  }

  @Override
  public final boolean isGuest() {
    // A resource without an id is never a guest; equals also yields false when the cached guest id
    // is null.
    Long authenticatedResourceId = getAuthenticatedResource().getAuthenticatedResourceId();
    if (authenticatedResourceId == null) {
      return false;
    }
    Long guestResourceId = AuthenticatedResourceTypeCache.getGuestResourceId();
    return authenticatedResourceId.equals(guestResourceId);
  }

  @Override
  public final boolean isSuperuser() {
    // Same id comparison as isGuest, against the cached superuser id.
    Long authenticatedResourceId = this.getAuthenticatedResource().getAuthenticatedResourceId();
    if (authenticatedResourceId == null) {
      return false;
    }
    Long superUserResourceId = AuthenticatedResourceTypeCache.getSuperUserResourceId();
    return authenticatedResourceId.equals(superUserResourceId);
  }

  @Override
  public final boolean isSystem() {
    // Same id comparison as isGuest, against the cached system id.
    Long authenticatedResourceId = this.getAuthenticatedResource().getAuthenticatedResourceId();
    if (authenticatedResourceId == null) {
      return false;
    }
    Long systemResourceId = AuthenticatedResourceTypeCache.getSystemResourceId();
    return authenticatedResourceId.equals(systemResourceId);
  }

}
