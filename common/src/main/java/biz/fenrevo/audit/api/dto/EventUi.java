/*
 * Mutable search-result bean for one event: its id, type name, application name, save time and
 * data values. Unlike Event, which holds its data as an array, this keeps the data in a map so
 * each field can be looked up by name.
 */
package biz.fenrevo.audit.api.dto;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

/**
 * An event as a search shows it: its data values keyed by field name.
 */
public class EventUi implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;

    private String name;

    private String applicationName;

    private Date saveTimeStamp;

    /**
     * Keyed by field name. The setter stores the given map itself, and the field stays null until
     * it is set.
     */
    private Map<String, EventData> eventData;

    public Long getId() {
        return id;
    }

    public void setId(final Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public void setApplicationName(final String applicationName) {
        this.applicationName = applicationName;
    }

    public Date getSaveTimeStamp() {
        return saveTimeStamp;
    }

    public void setSaveTimeStamp(final Date saveTimeStamp) {
        this.saveTimeStamp = saveTimeStamp;
    }

    public Map<String, EventData> getEventData() {
        return eventData;
    }

    public void setEventData(final Map<String, EventData> eventData) {
        this.eventData = eventData;
    }
}
