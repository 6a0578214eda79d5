/*
 * JPA entity for one event data value: a generated id, a name, the stored type, and one column for
 * each kind of value. Binary and text values are large objects, while stringValue is an ordinary
 * column, and timestamps keep both date and time.
 */
package biz.fenrevo.audit.entity;

import biz.fenrevo.audit.api.dto.EventDataType;

import java.util.Calendar;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * One named data value of an event, kept in the column of its type.
 */
@Entity
public class EventDataEntity {

    @Id
    @GeneratedValue
    private Long eventDataId;

    private String name;

    /**
     * Stored as the enum constant's name, not its position, so adding constants leaves old rows
     * valid, while renaming one stops old rows from matching.
     */
    @Enumerated(EnumType.STRING)
    private EventDataType eventDataType;

    /**
     * Mapped as a large object, so large binary values are not held to the size of an ordinary
     * column.
     */
    @Lob
    private byte[] binaryValue;

    private Double numberValue;

    private String stringValue;

    @Lob
    private String textValue;

    @Temporal(TemporalType.TIMESTAMP)
    private Calendar timeStampValue;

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
    }

    public Double getNumberValue() {
        return numberValue;
    }

    public void setNumberValue(final Double numberValue) {
        this.numberValue = numberValue;
    }

    public String getStringValue() {
        return stringValue;
    }

    public void setStringValue(final String stringValue) {
        this.stringValue = stringValue;
    }

    public void setTextValue(final String textValue) {
        this.textValue = textValue;
    }

    public Calendar getTimeStampValue() {
        return timeStampValue;
    }

    public void setTimeStampValue(final Calendar timeStampValue) {
        this.timeStampValue = timeStampValue;
    }
}
