/*
 * JPA entity for an audit application: a generated id, a name and a many-to-one link to its
 * resource. The protected no-argument constructor is for JPA. There are no setters, so the name
 * and resource are fixed once the public constructor has set them.
 */
package biz.fenrevo.audit.entity;

import biz.fenrevo.resource.entity.ResourceEntity;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

/**
 * An application that logs audit events, with the resource that stands for it.
 */
@Entity
public class ApplicationEntity {

    @Id
    @GeneratedValue
    private Long applicationId;

    private String uniqueName;

    @ManyToOne
    private ResourceEntity resource;

    protected ApplicationEntity() {
    }

    public ApplicationEntity(final String uniqueName, final ResourceEntity resource) {
        this.uniqueName = uniqueName;
        this.resource = resource;
    }

    public Long getApplicationId() {
        return applicationId;
    }

    public String getUniqueName() {
        return uniqueName;
    }

    public ResourceEntity getResource() {
        return resource;
    }
}
