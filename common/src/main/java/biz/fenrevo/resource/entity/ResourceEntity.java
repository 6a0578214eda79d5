package biz.fenrevo.resource.entity;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

/**
 * A resource of the system, such as an application or an authenticated resource, named by the
 * type it was created for.
 */
@Entity
public class ResourceEntity {

    @Id
    @GeneratedValue
    private Long resourceId;

    private String typeName;

    protected ResourceEntity() {
    }

    public ResourceEntity(final String typeName) {
        this.typeName = typeName;
    }

    public Long getResourceId() {
        return resourceId;
    }
}
