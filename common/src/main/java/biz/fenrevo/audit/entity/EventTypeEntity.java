/*
 * JPA entity for a named event type, linked many-to-one to its application and to a resource. Its
 * identity is the generated eventTypeId, and nothing in this mapping makes the name unique. There
 * are no setters.
 */
package biz.fenrevo.audit.entity;

import biz.fenrevo.resource.entity.ResourceEntity;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

/**
 * A named type of event within one application.
 */
@Entity
public class EventTypeEntity {

    @Id
    @GeneratedValue
    private Long eventTypeId;

    private String name;

    @ManyToOne
    private ResourceEntity resource;

    @ManyToOne
    private ApplicationEntity application;

    protected EventTypeEntity() {
    }

    public EventTypeEntity(final String name, final ResourceEntity resource, final ApplicationEntity application) {
        this.name = name;
        this.resource = resource;
        this.application = application;
    }

    public Long getEventTypeId() {
        return eventTypeId;
    }

    public String getName() {
        return name;
    }

    public ApplicationEntity getApplication() {
        return application;
    }
}
