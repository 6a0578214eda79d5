/*
 * Keeps one named event value in one of four fields, with eventDataType marking which one counts.
 * Constructors set the type that fits their value; setters change it only for a non-null value. No
 * setter clears the other value fields, so earlier values stay in place when the type changes.
 */
package biz.fenrevo.audit.api.dto;

import java.io.Serializable;
import java.util.Calendar;

/**
 * One named, typed data value of an event. Each value setter also sets the matching type when the
 * value is not null; a text value counts as STRING unless the type is TEXT already.
 */
public class EventData implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;

    private EventDataType eventDataType;

    private byte[] binaryValue;

    private Double numberValue;

    private String textValue;

    private Calendar timestampValue;

    /**
     * Empty holder whose name, type and value come from the setters.
     */
    public EventData() {
    }

    public EventData(final String name, final Double numberValue) {
        this.name = name;
        this.numberValue = numberValue;
        this.eventDataType = EventDataType.NUMBER;
    }

    public EventData(final String name, final Calendar timestampValue) {
        this.name = name;
        this.timestampValue = timestampValue;
        this.eventDataType = EventDataType.TIMESTAMP;
    }

    public EventData(final String name, final byte[] binaryValue) {
        this.name = name;
        this.binaryValue = binaryValue;
        this.eventDataType = EventDataType.BINARY;
    }

    /**
     * A STRING value when string is true, else a TEXT value.
     */
    public EventData(final String name, final boolean string, final String textValue) {
        this.name = name;
        // The flag picks the type, and the text is stored either way.
        this.eventDataType = string ? EventDataType.STRING : EventDataType.TEXT;
        this.textValue = textValue;
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public EventDataType getEventDataType() {
        return eventDataType;
    }

    public void setEventDataType(final EventDataType eventDataType) {
        this.eventDataType = eventDataType;
    }

    public byte[] getBinaryValue() {
        return binaryValue;
    }

    public void setBinaryValue(final byte[] binaryValue) {
        this.binaryValue = binaryValue;
        // A null value leaves the type unchanged, so after setBinaryValue(null) the type can still
        // read BINARY.
        if (binaryValue != null) {
            this.eventDataType = EventDataType.BINARY;
        }
    }

    public Double getNumberValue() {
        return numberValue;
    }

    public void setNumberValue(final Double numberValue) {
        this.numberValue = numberValue;
        if (numberValue != null) {
            this.eventDataType = EventDataType.NUMBER;
        }
    }

    public String getTextValue() {
        return textValue;
    }

    public void setTextValue(final String textValue) {
        this.textValue = textValue;
        // TEXT is kept once set: a TEXT holder given new text stays TEXT, and any other type
        // becomes STRING. For example, a NUMBER holder that gets text turns into STRING, while its
        // numberValue stays.
        if ((textValue != null) && (eventDataType != EventDataType.TEXT)) {
            this.eventDataType = EventDataType.STRING;
        }
    }

    public Calendar getTimestampValue() {
        return timestampValue;
    }

    public void setTimestampValue(final Calendar timestampValue) {
        this.timestampValue = timestampValue;
        if (timestampValue != null) {
            this.eventDataType = EventDataType.TIMESTAMP;
        }
    }
}
