/*
 * Builds a JPA Criteria expression that selects the localized text for a localization key in the
 * locale of the resource in the current authentication context, delegating the query itself to
 * LocalizationQueryUtil.
 */
package biz.fenrevo.authentication.core.util;

import biz.fenrevo.authentication.api.AuthenticationServiceException;
import biz.fenrevo.authentication.api.ErrorCode;
import biz.fenrevo.authentication.api.context.AuthenticationContext;
import biz.fenrevo.authentication.api.dto.AuthenticatedResource;
import biz.fenrevo.localization.core.util.LocalizationQueryUtil;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Expression;
import javax.persistence.criteria.Path;

public final class AuthenticationQueryUtil {

  public static Expression<String> getLocalizedDisplayName(final CriteriaBuilder cb,
      final CriteriaQuery<?> cq, final Path<String> localizationKey) {
    // Without a current context there is no locale to pick, so the call fails with
    // AUTHENTICATION_CONTEXT_IS_NULL.
    AuthenticationContext authenticationContext = AuthenticationContext.getCurrentInstance();
    if (authenticationContext == null) {
      throw new AuthenticationServiceException(ErrorCode.AUTHENTICATION_CONTEXT_IS_NULL);
    }
    AuthenticatedResource authenticatedResource = authenticationContext.getAuthenticatedResource();
    // The locale is read while the query is built, so the resulting expression stays bound to that
    // locale.
    return LocalizationQueryUtil.getLocalizedValue(cb, cq, localizationKey,
        authenticatedResource.getLocale());
  }

  /**
   * Private constructor: the class holds only static helpers.
   */
  private AuthenticationQueryUtil() {
  }

}
