/*
 * JPA entity for one logged event: its type, its data values, its save time and a resource. The
 * event owns its data values: every persistence operation cascades to them, and a value removed
 * from the list is deleted. The link is a foreign key column eventId in the data table, not a join
 * table.
 */
package biz.fenrevo.audit.entity;

import biz.fenrevo.resource.entity.ResourceEntity;

import java.util.Calendar;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A logged event; its data values are stored and removed with it.
 */
@Entity
public class EventEntity {

    @Id
    @GeneratedValue
    private Long eventId;

    @ManyToOne
    private EventTypeEntity eventType;

    @OneToMany(cascade = CascadeType.ALL, orphanRemoval = true)
    @JoinColumn(name = "eventId")
    private List<EventDataEntity> eventDataCollection;

    @Temporal(TemporalType.TIMESTAMP)
    private Calendar saveTimeStamp;

    @ManyToOne
    private ResourceEntity resource;

    protected EventEntity() {
    }

    public EventEntity(final EventTypeEntity eventType, final List<EventDataEntity> eventDataCollection,
            final Calendar saveTimeStamp, final ResourceEntity resource) {
        this.eventType = eventType;
        // Stores the given list itself, so changes made to it later are what JPA writes with the
        // event.
        this.eventDataCollection = eventDataCollection;
        this.saveTimeStamp = saveTimeStamp;
        this.resource = resource;
    }

    public Long getEventId() {
        return eventId;
    }

    public EventTypeEntity getEventType() {
        return eventType;
    }

    public List<EventDataEntity> getEventDataCollection() {
        return eventDataCollection;
    }

    public Calendar getSaveTimeStamp() {
        return saveTimeStamp;
    }
}
