/*
 * Serializable holder of two string lists, applictions and eventTypes, whose accessors store and
 * return the caller's list references as given.
 */
package biz.fenrevo.audit.web.model;

import java.io.Serializable;
import java.util.List;

public class SearchFilter implements Serializable {
    /**
     * Changing this value breaks deserialization of previously serialized instances.
     */
    private static final long serialVersionUID = 1L;

    private List<String> applictions;
    private List<String> eventTypes;

    public List<String> getApplictions() {
        return applictions;
    }

    public List<String> getEventTypes() {
        return eventTypes;
    }

    public void setApplictions(final List<String> applictions) {
        this.applictions = applictions;
    }

    public void setEventTypes(final List<String> eventTypes) {
        this.eventTypes = eventTypes;
    }

}
