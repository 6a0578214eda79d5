/*
 * Mutable filter bean for audit searches: a field name, an operator code and one value, with
 * eventDataType telling which of the three value fields applies. Each property has a plain getter
 * and setter that checks nothing.
 */
package biz.fenrevo.audit.api.dto;

import java.io.Serializable;
import java.util.Calendar;

/**
 * A condition on the value of a named data field. Operators: 0 greater, 1 equal, 2 less,
 * 3 prefix.
 */
public class DataFilter implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;

    /**
     * Holds one of the codes listed above; null and other numbers are not rejected here.
     */
    private Integer operator;

    /**
     * Tells which value counts: textValue, numberValue or timestampValue. Unlike EventData, the
     * setters here never change it.
     */
    private EventDataType eventDataType;

    private String textValue;

    private Double numberValue;

    private Calendar timestampValue;

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public Integer getOperator() {
        return operator;
    }

    public void setOperator(final Integer operator) {
        this.operator = operator;
    }

    public EventDataType getEventDataType() {
        return eventDataType;
    }

    public void setEventDataType(final EventDataType eventDataType) {
        this.eventDataType = eventDataType;
    }

    public String getTextValue() {
        return textValue;
    }

    public void setTextValue(final String textValue) {
        this.textValue = textValue;
    }

    public Double getNumberValue() {
        return numberValue;
    }

    public void setNumberValue(final Double numberValue) {
        this.numberValue = numberValue;
    }

    public Calendar getTimestampValue() {
        return timestampValue;
    }

    public void setTimestampValue(final Calendar timestampValue) {
        this.timestampValue = timestampValue;
    }
}
