package biz.fenrevo.authentication.core.api;

import biz.fenrevo.authentication.api.AuthenticatedResourceType;
import biz.fenrevo.authentication.api.AuthenticationService;
import biz.fenrevo.authentication.entity.AuthenticatedResourceEntity;
import biz.fenrevo.authentication.entity.AuthenticationConfigEntity;

/**
 * Core API that defines methods for create and read {@link AuthenticationConfigEntity}
 * {@link AuthenticatedResourceEntity} under {@link AuthenticatedResourceTypeEntity}.
 */
public interface AuthenticationCoreService extends AuthenticationService {

  /**
   * Set (create) {@link AuthenticationConfigEntity} in the system.
   *
   * @param key
   *          A {@link AuthenticatedResourceEntity} key.
   * @param configEntity
   *          {@link AuthenticatedResourceEntity}.
   */
  void createAuthcConfigEntity(AuthenticatedResourceType key, AuthenticatedResourceEntity configEntity);

  /**
   * Get {@link AuthenticationConfigEntity} in the system by {@link AuthenticatedResourceType}
   * hierarchy.
   *
   * @param authenticationConfigType
   *          {@link AuthenticatedResourceType} key.
   * @return A {@link AuthenticationConfigEntity} or <code>null</code> if not found.
   */
  AuthenticationConfigEntity readAuthcConfigEntityByType(AuthenticatedResourceType authenticationConfigType);

  /**
   * Get {@link AuthenticatedResourceEntity} from the DB.
   *
   * @param authenticatedResourceId
   *          {@link Long} ID of the {@link AuthenticatedResourceEntity}.
   * @return A {@link AuthenticatedResourceEntity} with active {@link LocalizedStringEntity} ready
   *         for selected locale or <code>null</code> if {@link AuthenticatedResourceEntity} is not
   *         found. If value of {@link LocalizedStringEntity} is not found for selected locale, then
   *         {@link LocalizedStringEntity} with default locale will be in {@link AuthenticatedResourceEntity}.
   */
  AuthenticatedResourceEntity readAuthcResourceEntityById(final Long authenticatedResourceId);

  /**
   * Get {@link AuthenticatedResourceEntity} from the DB.
   *
   * @param principal
   *          {@link String} principal of the {@link AuthenticatedResourceEntity}.
   * @return A {@link AuthenticatedResourceEntity} with active {@link LocalizedStringEntity} ready
   *         for selected locale or <code>null</code> if {@link AuthenticatedResourceEntity} is not
   *         found. If value of {@link LocalizedStringEntity} is not found for selected locale, then
   *         {@link LocalizedStringEntity} with default locale will be in {@link AuthenticatedResourceEntity}.
   */
  AuthenticatedResourceEntity readAuthcResourceEntityByPrincipal(final String principal);

}
