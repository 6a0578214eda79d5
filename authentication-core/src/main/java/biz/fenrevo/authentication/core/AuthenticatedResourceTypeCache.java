/*
 * Holds the guest, system and super user authenticated resources in static fields of a nested
 * holder class. The JVM initializes that class once, on the first call to any getter, by looking
 * up the AuthenticationService through ServiceLocatorUtil and reading each type's configured
 * resource. A type with no configuration keeps a null resource, gets the id -1 and is logged as
 * severe, so callers must expect null from the resource getters and -1 from the id getters. The
 * values are not read again after that first initialization.
 */
package biz.fenrevo.authentication.core;

import biz.fenrevo.authentication.api.AuthenticatedResourceType;
import biz.fenrevo.authentication.api.AuthenticationService;
import biz.fenrevo.authentication.api.dto.AuthenticatedResource;
import biz.fenrevo.util.service.core.ServiceLocatorUtil;

import java.util.logging.Logger;

/**
 * Cache encapsulated into a static class; the guest, system and super user resources are read
 * once, on first access.
 * 
 */
public final class AuthenticatedResourceTypeCache {

  /**
   * Only the getters below touch these fields, so the static block runs on the first getter call
   * rather than when the outer class loads. If the lookup or a read throws there, the class fails
   * to initialize and later getter calls fail as well.
   */
  private static class AuthenticatedResourceTypeProvider {

    /**
     * Id reported for a type whose resource is not configured.
     */
    private static final Long UNKNOWN_RESOURCE_ID = -1L;

    private static final Logger LOGGER = Logger.getLogger(AuthenticatedResourceTypeProvider.class
        .getName());

    public static final AuthenticatedResource SYSTEM;

    public static Long SYSTEM_RESOURCE_ID;

    public static final AuthenticatedResource SUPER_USER;

    public static Long SUPER_USER_RESOURCE_ID;

    public static final AuthenticatedResource GUEST;

    public static Long GUEST_RESOURCE_ID;

    static {
      AuthenticationService authenticationService =
          ServiceLocatorUtil.getService(AuthenticationService.class);
      GUEST = authenticationService.readAuthcResourceByType(AuthenticatedResourceType.GUEST);
      if (GUEST == null) {
        GUEST_RESOURCE_ID = UNKNOWN_RESOURCE_ID;
        LOGGER.severe("!!! [" + AuthenticatedResourceType.GUEST + "] not configured!");
      } else {
        GUEST_RESOURCE_ID = GUEST.getResourceId();
      }
      SYSTEM = authenticationService.readAuthcResourceByType(AuthenticatedResourceType.SYSTEM);
      if (SYSTEM == null) {
        SYSTEM_RESOURCE_ID = UNKNOWN_RESOURCE_ID;
        LOGGER.severe("!!! [" + AuthenticatedResourceType.SYSTEM + "] not configured!");
      } else {
        SYSTEM_RESOURCE_ID = SYSTEM.getResourceId();
      }
      SUPER_USER = authenticationService.readAuthcResourceByType(AuthenticatedResourceType
          .SUPER_USER);
      if (SUPER_USER == null) {
        SUPER_USER_RESOURCE_ID = UNKNOWN_RESOURCE_ID;
        LOGGER.severe("!!! [" + AuthenticatedResourceType.SUPER_USER + "] not configured!");
      } else {
        SUPER_USER_RESOURCE_ID = SUPER_USER.getResourceId();
      }
    }
  }

  public static AuthenticatedResource getGuest() {
    return AuthenticatedResourceTypeProvider.GUEST;
  }

  public static Long getGuestResourceId() {
    return AuthenticatedResourceTypeProvider.GUEST_RESOURCE_ID;
  }

  public static AuthenticatedResource getSuperUser() {
    return AuthenticatedResourceTypeProvider.SUPER_USER;
  }

  public static Long getSuperUserResourceId() {
    return AuthenticatedResourceTypeProvider.SUPER_USER_RESOURCE_ID;
  }

  public static AuthenticatedResource getSystem() {
    return AuthenticatedResourceTypeProvider.SYSTEM;
  }

  public static Long getSystemResourceId() {
    return AuthenticatedResourceTypeProvider.SYSTEM_RESOURCE_ID;
  }

  private AuthenticatedResourceTypeCache() {

  }

}
