/*
 * Immutable, serializable pair of a data field name and its EventDataType, the element type that
 * getResultFieldsWithTypes returns.
 */
package biz.fenrevo.audit.api.dto;

import java.io.Serializable;

public class FieldWithType implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String name;

    private final EventDataType type;

    public FieldWithType(final String name, final EventDataType type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public EventDataType getType() {
        return type;
    }
}
