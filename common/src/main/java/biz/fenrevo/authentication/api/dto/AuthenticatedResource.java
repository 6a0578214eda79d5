/*
 * Serializable view of an authenticated resource that is handed to callers. It holds the
 * resource's ids, principal, locale and active flag, which are set once by the constructor and
 * only read afterwards.
 */
package biz.fenrevo.authentication.api.dto;

import java.io.Serializable;
import java.util.Locale;

public class AuthenticatedResource implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long authenticatedResourceId;

    private final Long resourceId;

    private final String principal;

    /**
     * A Locale object. The entity stores it as a string, and
     * LocalizationUtil.convertStringToLocale turns that string back into a Locale.
     */
    private final Locale locale;

    private final boolean active;

    public AuthenticatedResource(final Long authenticatedResourceId, final Long resourceId,
            final String principal, final Locale locale, final boolean active) {
        this.authenticatedResourceId = authenticatedResourceId;
        this.resourceId = resourceId;
        this.principal = principal;
        this.locale = locale;
        this.active = active;
    }

    public Long getAuthenticatedResourceId() {
        return authenticatedResourceId;
    }

    public Long getResourceId() {
        return resourceId;
    }

    public String getPrincipal() {
        return principal;
    }

    public Locale getLocale() {
        return locale;
    }

    public boolean isActive() {
        return active;
    }
}
