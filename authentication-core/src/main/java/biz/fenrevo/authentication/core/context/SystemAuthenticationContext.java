/*
 * Authentication context whose fallback resource, used when no principal resolves, is the system
 * resource held in AuthenticatedResourceTypeCache.
 */
package biz.fenrevo.authentication.core.context;

import biz.fenrevo.authentication.api.dto.AuthenticatedResource;
import biz.fenrevo.authentication.core.AuthenticatedResourceTypeCache;

public class SystemAuthenticationContext extends DefaultAuthenticationContext {

  @Override
  protected AuthenticatedResource getDefaultAuthenticatedResource() {
    return AuthenticatedResourceTypeCache.getSystem();
  }

}
