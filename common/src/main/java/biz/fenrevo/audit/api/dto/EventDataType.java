/*
 * The kinds of value an audit data entry can hold; EventData uses them to mark its value field.
 */
package biz.fenrevo.audit.api.dto;

public enum EventDataType {
    BINARY, NUMBER, STRING, TEXT, TIMESTAMP
}
