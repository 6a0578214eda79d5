/*
 * JPA mapping of a login account. It is a one-to-one row on a ResourceEntity whose primary key it
 * shares through @MapsId, plus a unique principal, the stored credential, a locale string and an
 * active flag. The caller passes in the ResourceEntity, and the id field stays unset until the
 * provider copies the resource's id into it. Setters change the principal, credential, locale and
 * active flag in place.
 */
package biz.fenrevo.authentication.entity;

import biz.fenrevo.resource.entity.ResourceEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.MapsId;
import javax.persistence.OneToOne;

/**
 * A principal with its encrypted credential, locale (as Locale.toString() gives it) and active
 * flag. It takes the id of its resource as its own, so its authenticated resource id and its
 * resource id are one.
 */
@Entity
public class AuthenticatedResourceEntity {

    /**
     * The constructor does not set this field; the provider fills it from resourceEntity.
     */
    @Id
    private Long authenticatedResourceId;

    @MapsId
    @OneToOne
    private ResourceEntity resourceEntity;

    /**
     * Unique and non-null in the database, so storing two rows with the same principal fails when
     * they are written.
     */
    @Column(unique = true, nullable = false)
    private String principal;

    private String credential;

    /**
     * Kept in the string form "hu_HU", which LocalizationUtil.convertStringToLocale turns back
     * into a Locale.
     */
    private String locale;

    private boolean active;

    /**
     * No-argument constructor, used only by the JPA provider.
     */
    protected AuthenticatedResourceEntity() {
    }

    public AuthenticatedResourceEntity(final ResourceEntity resourceEntity, final String principal,
            final String credential, final String locale, final boolean active) {
        this.resourceEntity = resourceEntity;
        this.principal = principal;
        this.credential = credential;
        this.locale = locale;
        this.active = active;
    }

    public Long getAuthenticatedResourceId() {
        return authenticatedResourceId;
    }

    public ResourceEntity getResourceEntity() {
        return resourceEntity;
    }

    public String getPrincipal() {
        return principal;
    }

    public void setPrincipal(final String principal) {
        this.principal = principal;
    }

    public String getCredential() {
        return credential;
    }

    public void setCredential(final String credential) {
        this.credential = credential;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(final String locale) {
        this.locale = locale;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(final boolean active) {
        this.active = active;
    }
}
