/*
 * Declares the audit operations: registering applications, finding or creating event types per
 * application, logging events, and searching them. Events are logged either as an Event or as a
 * type name, an application name and a list of field maps. Searches take arrays of selected
 * application and event type ids, the data field names to return, filters on those fields, a time
 * window and a Range, and return one Page of EventUi. getResultFieldsWithTypes gives the fields
 * and types for the same id arrays.
 */
package biz.fenrevo.audit.api;

import biz.fenrevo.audit.api.dto.Application;
import biz.fenrevo.audit.api.dto.DataFilter;
import biz.fenrevo.audit.api.dto.Event;
import biz.fenrevo.audit.api.dto.EventType;
import biz.fenrevo.audit.api.dto.EventUi;
import biz.fenrevo.audit.api.dto.FieldWithType;
import biz.fenrevo.audit.entity.EventTypeEntity;
import biz.fenrevo.util.lang.paging.Page;
import biz.fenrevo.util.lang.paging.Range;

import java.io.Serializable;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stores audit events of applications and searches them.
 */
public interface AuditService {

    void createApplication(String appName);

    void createApplication(String appName, Long resourceId);

    Application findAppByName(String appName);

    List<Application> getApplications();

    EventTypeEntity getEventType(String applicationName, String eventTypeName);

    List<EventType> getEventTypeByNameForApplication(Long selectedAppId, String eventName);

    List<EventType> getEventTypesByApplication(Long selectedAppId);

    EventTypeEntity getOrCreateEventType(String applicationName, String eventTypeName)
            throws EventLoggingException;

    Page<EventUi> getResult(Long[] selectedAppId, Long[] selectedEventTypeId, List<String> dataFields,
            List<DataFilter> dataFilter, Calendar eventsFrom, Calendar eventsTo, Range range, Locale locale);

    List<FieldWithType> getResultFieldsWithTypes(Long[] selectedAppId, Long[] selectedEventTypeId);

    void logEvent(Event event) throws EventLoggingException;

    void logEvent(String eventName, String appName, List<Map<String, Serializable>> eventDataList)
            throws EventLoggingException;

    EventUi readEvent(long eventId, List<String> dataFields);
}
