/*
 * Authentication service exception carrying the AUTHENTICATED_RESOURCE_NOT_FOUND error code, with
 * the principal that failed to resolve passed as its only message argument.
 */
package biz.fenrevo.authentication.core.exception;

import biz.fenrevo.authentication.api.AuthenticationServiceException;
import biz.fenrevo.authentication.api.ErrorCode;

public class AuthenticatedResourceNotFoundException extends AuthenticationServiceException {

  private static final long serialVersionUID = 1L;

  public AuthenticatedResourceNotFoundException(final String principal) {
    super(ErrorCode.AUTHENTICATED_RESOURCE_NOT_FOUND, new Object[] { principal });
  }

}
