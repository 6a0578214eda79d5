/*
 * Stores a request to change a forgotten credential. Each request has a key, an expiration
 * timestamp and the account it belongs to, all set once by the public constructor and only read
 * afterwards. The key is also the primary key, so a duplicate key clashes on insert.
 */
package biz.fenrevo.authentication.entity;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A request to change a forgotten credential, identified by its key and valid until the
 * expiration.
 */
@Entity
public class ForgotCredentialChangeRequestEntity {

    /**
     * The caller assigns this key, because it is not generated, and it must be unique.
     */
    @Id
    private String requestKey;

    /**
     * TIMESTAMP keeps the time of day as well as the date, so the expiration can be compared to
     * the moment.
     */
    @Temporal(TemporalType.TIMESTAMP)
    private Date expiration;

    /**
     * Many requests can point at the same account.
     */
    @ManyToOne
    private AuthenticatedResourceEntity authenticatedResourceEntity;

    protected ForgotCredentialChangeRequestEntity() {
    }

    public ForgotCredentialChangeRequestEntity(final String requestKey, final Date expiration,
            final AuthenticatedResourceEntity authenticatedResourceEntity) {
        this.requestKey = requestKey;
        this.expiration = expiration;
        this.authenticatedResourceEntity = authenticatedResourceEntity;
    }

    public String getRequestKey() {
        return requestKey;
    }

    public Date getExpiration() {
        return expiration;
    }

    public AuthenticatedResourceEntity getAuthenticatedResourceEntity() {
        return authenticatedResourceEntity;
    }
}
