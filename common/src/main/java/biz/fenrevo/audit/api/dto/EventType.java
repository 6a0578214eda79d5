/*
 * Immutable, serializable pair of an event type's id and name, the element type of the
 * per-application type lists.
 */
package biz.fenrevo.audit.api.dto;

import java.io.Serializable;

public class EventType implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Long id;

    private final String name;

    public EventType(final Long id, final String name) {
        this.id = id;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
