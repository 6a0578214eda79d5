/*
 * Links each AuthenticatedResourceType, such as the guest, to the authenticated resource
 * configured for it, under a generated id of its own. The type is stored by name, and many rows
 * may point at one authenticated resource. After construction only the resource can be changed.
 */
package biz.fenrevo.authentication.entity;

import biz.fenrevo.authentication.api.AuthenticatedResourceType;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

/**
 * The authenticated resource configured for a type, such as the guest.
 */
@Entity
public class AuthenticationConfigEntity {

    @Id
    @GeneratedValue
    private Long authenticationConfigId;

    /**
     * EnumType.STRING stores the constant's name. Renaming a constant therefore breaks existing
     * rows, while reordering the constants does not.
     */
    @Enumerated(EnumType.STRING)
    private AuthenticatedResourceType type;

    @ManyToOne
    private AuthenticatedResourceEntity authenticatedResourceEntity;

    protected AuthenticationConfigEntity() {
    }

    public AuthenticationConfigEntity(final AuthenticatedResourceType type,
            final AuthenticatedResourceEntity authenticatedResourceEntity) {
        this.type = type;
        this.authenticatedResourceEntity = authenticatedResourceEntity;
    }

    public AuthenticatedResourceEntity getAuthenticatedResourceEntity() {
        return authenticatedResourceEntity;
    }

    /**
     * This is the only setter; the type given to the constructor cannot be changed or read through
     * this class.
     */
    public void setAuthenticatedResourceEntity(final AuthenticatedResourceEntity authenticatedResourceEntity) {
        this.authenticatedResourceEntity = authenticatedResourceEntity;
    }
}
