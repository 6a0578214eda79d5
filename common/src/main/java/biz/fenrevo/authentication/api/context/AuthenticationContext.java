package biz.fenrevo.authentication.api.context;

import biz.fenrevo.authentication.api.dto.AuthenticatedResource;
import biz.fenrevo.util.service.core.ServiceLocatorUtil;

/**
 * Who the current caller is. The program registers its context with ServiceLocatorUtil.
 */
public abstract class AuthenticationContext {

    /**
     * The context that the program registered, or null when there is none.
     */
    public static AuthenticationContext getCurrentInstance() {
        return ServiceLocatorUtil.getService(AuthenticationContext.class);
    }

    public abstract AuthenticatedResource getAuthenticatedResource();

    public abstract boolean isAuthenticated();

    public abstract boolean isGuest();

    public abstract boolean isSuperuser();

    public abstract boolean isSystem();
}
