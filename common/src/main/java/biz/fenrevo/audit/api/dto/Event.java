/*
 * Serializable transfer object for one audit event: its id, type name, application name, save time
 * and data values. Every field but the data array is final.
 */
package biz.fenrevo.audit.api.dto;

import java.io.Serializable;
import java.util.Date;

/**
 * An event of a named type in an application, with its data values.
 */
public class Event implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Long id;

    private final String name;

    private final String applicationName;

    private final Date saveTimeStamp;

    /**
     * The only mutable field. Both the constructor and the setter store the given array itself, so
     * later changes to that array show through this object.
     */
    private EventData[] eventDataArray;

    public Event(final Long id, final String name, final String applicationName, final Date saveTimeStamp,
            final EventData[] eventDataArray) {
        this.id = id;
        this.name = name;
        this.applicationName = applicationName;
        this.saveTimeStamp = saveTimeStamp;
        this.eventDataArray = eventDataArray;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public Date getSaveTimeStamp() {
        return saveTimeStamp;
    }

    public EventData[] getEventDataArray() {
        return eventDataArray;
    }

    public void setEventDataArray(final EventData[] eventDataArray) {
        this.eventDataArray = eventDataArray;
    }
}
