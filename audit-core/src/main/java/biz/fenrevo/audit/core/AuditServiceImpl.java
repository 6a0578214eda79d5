/*
 * Stores and queries audit events through JPA. Applications own event types, and each persisted
 * event links to its type and carries a collection of typed data values. Logging first resolves or
 * creates the event type under a pessimistic lock on its application. It then forwards the event
 * to each external logging service whose regex settings match, and only after that persists it.
 * Searching builds its criteria query in constructQueryForResult, which getResult calls twice:
 * once for the page of rows and once for the distinct total; fillDTOFromObjects then decodes the
 * flat row layout described by the constants below.
 */
package biz.fenrevo.audit.core;

import biz.fenrevo.audit.api.AuditService;
import biz.fenrevo.audit.api.EventLoggingException;
import biz.fenrevo.audit.api.LoggingServiceFactory;
import biz.fenrevo.audit.api.dto.Application;
import biz.fenrevo.audit.api.dto.DataFilter;
import biz.fenrevo.audit.api.dto.Event;
import biz.fenrevo.audit.api.dto.EventData;
import biz.fenrevo.audit.api.dto.EventDataType;
import biz.fenrevo.audit.api.dto.EventType;
import biz.fenrevo.audit.api.dto.EventUi;
import biz.fenrevo.audit.api.dto.FieldWithType;
import biz.fenrevo.audit.core.transform.ApplicationTransformer;
import biz.fenrevo.audit.core.transform.EventDataTransformer;
import biz.fenrevo.audit.core.transform.EventTypeTransformer;
import biz.fenrevo.audit.entity.ApplicationEntity;
import biz.fenrevo.audit.entity.ApplicationEntity_;
import biz.fenrevo.audit.entity.EventDataEntity;
import biz.fenrevo.audit.entity.EventDataEntity_;
import biz.fenrevo.audit.entity.EventEntity;
import biz.fenrevo.audit.entity.EventEntity_;
import biz.fenrevo.audit.entity.EventTypeEntity;
import biz.fenrevo.audit.entity.EventTypeEntity_;
import biz.fenrevo.audit.entity.ExternalLoggingSettingEntity;
import biz.fenrevo.localization.integration.LocalizationQueryUtil;
import biz.fenrevo.resource.core.api.ResourceCoreService;
import biz.fenrevo.resource.entity.ResourceEntity;
import biz.fenrevo.util.lang.jpa.JpaUtil;
import biz.fenrevo.util.lang.paging.Page;
import biz.fenrevo.util.lang.paging.Range;
import biz.fenrevo.util.lang.validation.ValidationUtil;
import biz.fenrevo.util.service.core.ServiceLocatorException;
import biz.fenrevo.util.service.core.ServiceLocatorUtil;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.persistence.EntityManager;
import javax.persistence.LockModeType;
import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Join;
import javax.persistence.criteria.JoinType;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;
import javax.persistence.criteria.Selection;

public class AuditServiceImpl implements AuditService {

    /**
     * Upper bound for range.getMaxResults(), checked in getResult; the validation message states
     * that max results must be less than this value.
     */
    private final static int AUDIT_SEARCH_MAX_RESULT_LIMIT = 201;

    /**
     * Column positions in a non-count search row: timestamp at 0, event id at 1, event type name
     * at 2, application name at 3. They follow the order in which constructQueryForResult adds
     * selections and must change with it.
     */
    private final static int EVENT_SAVE_TIMESTAMP_RETURN_PLACE_IN_SQL_QUERY = 0;

    private final static int EVENT_ID_RETURN_PLACE_IN_SQL_QUERY = 1;

    private final static int EVENT_NAME_RETURN_PLACE_IN_SQL_QUERY = 2;

    private final static int EVENT_APPLICATION_NAME_RETURN_PLACE_IN_SQL_QUERY = 3;

    /**
     * After the four fixed columns, each requested data field adds five columns starting with its
     * type column. These offsets are relative to that type column: name +1, number +2, string +3,
     * timestamp +4. For the first field, whose block starts at index 4, the string value is at
     * index 7.
     */
    private final static int EVENT_DATA_NAME_RETURN_PLACE_OFFSET_IN_SQL_QUERY = 1;

    private final static int EVENT_DATA_STRING_VALUE_RETURN_PLACE_OFFSET_IN_SQL_QUERY = 3;

    private final static int EVENT_DATA_NUMBER_VALUE_RETURN_PLACE_OFFSET_IN_SQL_QUERY = 2;

    private final static int EVENT_DATA_DATE_VALUE_RETURN_PLACE_OFFSET_IN_SQL_QUERY = 4;

    /**
     * Added to the loop index after a data block; together with the loop's own increment it skips
     * the five columns of one field, so a second field's block starts at index 9.
     */
    private final static int EVENT_DATA_STEP_AMOUNT_IN_SQL_QUERY = 4;

    private static final Logger LOGGER = Logger.getLogger(AuditServiceImpl.class.getName());

    /**
     * Injected through setEm; every query, lock and persist in this class goes through it.
     */
    private EntityManager em;

    /**
     * Injected through setResourceCoreService; supplies the resource entity that each new
     * application or event type is created with.
     */
    private ResourceCoreService resourceCoreService;

    /**
     * Compiled event type filters keyed by their regex text; created lazily and replaced as a
     * whole by updatePatterns on every export.
     */
    private Map<String, Pattern> eventTypePattern;

    /**
     * Same cache for application name filters, read in exportToLogServices right after
     * updatePatterns refreshes it.
     */
    private Map<String, Pattern> applicationPattern;

    /**
     * Fills the given criteria query with the event search: events joined to their type and
     * application, restricted by generatePredicateForSearchQuery, plus one data join per requested
     * field and one per leftover filter. With count false it selects the row layout read by
     * fillDTOFromObjects; with count true it selects only the distinct event count. Each call adds
     * a new root, so each query object must be passed in only once.
     */
    private void constructQueryForResult(final Long[] selectedAppId, final Long[] selectedEventTypeId,
            final List<String> dataFields, final List<DataFilter> dataFilter, final Calendar eventsFrom,
            final Calendar eventsTo, final CriteriaBuilder cb, final CriteriaQuery<?> cq,
            final Locale locale, final boolean count) {

        // Callers must pass a null locale; the check runs before any root or join is added to the
        // query.
        if (locale != null) {
            throw new IllegalArgumentException("locale is currently not supported");
        }

        Root<EventEntity> event = cq.from(EventEntity.class);

        Join<EventEntity, EventTypeEntity> eventType =
                event.join(EventEntity_.eventType, JoinType.LEFT);

        Join<EventTypeEntity, ApplicationEntity> application =
                eventType.join(EventTypeEntity_.application, JoinType.LEFT);

        Predicate pred =
                generatePredicateForSearchQuery(selectedAppId, selectedEventTypeId, eventsFrom,
                        eventsTo, cb, event, eventType, application);

        List<Selection<?>> selectionList = new ArrayList<Selection<?>>();

        // The count query leaves out the timestamp and names and keeps only the event id.
        if (!count) {
            selectionList.add(event.get(EventEntity_.saveTimeStamp));
        }
        selectionList.add(event.get(EventEntity_.eventId));

        if (!count) {
            if (locale != null) {
                selectionList.add(LocalizationQueryUtil.getDisplayName(
                        cb,
                        cq,
                        eventType.get(EventTypeEntity_.name),
                        locale));
                selectionList.add(LocalizationQueryUtil.getDisplayName(
                        cb,
                        cq,
                        application.get(ApplicationEntity_.uniqueName),
                        locale));
            } else {
                selectionList.add(eventType.get(EventTypeEntity_.name));
                selectionList.add(application.get(ApplicationEntity_.uniqueName));
            }
        }

        // Copy of the filters; filters applied to a requested field's join are removed from it
        // below, so whatever remains needs a join of its own.
        Set<DataFilter> filterSet = null;

        if (dataFilter != null) {
            filterSet = new HashSet<>(dataFilter);
        }

        // dataFields must not be null; an empty list adds no data joins and leaves rows with only
        // the four fixed columns.
        for (String fieldname : dataFields) {

            // A separate join per field lets one result row carry several data values side by
            // side; for fields ["user", "amount"] the data collection is joined twice, each join
            // pinned to one name.
            Join<EventEntity, EventDataEntity> eventData =
                    event.join(EventEntity_.eventDataCollection, JoinType.LEFT);

            if (dataFilter != null) {

                for (DataFilter filter : dataFilter) {
                    // A filter on a requested field constrains that field's own join, so the
                    // filtered value and the returned value come from the same data entry.
                    if (filter.getName().equals(fieldname)) {

                        Predicate dataNamePred =
                                cb.equal(eventData.get(EventDataEntity_.name), filter.getName());

                        Predicate dataValuePred =
                                predicateForEventDataFilter(cb, eventData, filter);

                        pred = cb.and(pred, dataValuePred, dataNamePred);
                        filterSet.remove(filter);

                    }
                }
            }

            // Five columns per field in the order type, name, number, string, timestamp, matching
            // the offset constants.
            if (!count) {
                selectionList.add(eventData.get(EventDataEntity_.eventDataType));
                if (locale != null) {
                    selectionList.add(LocalizationQueryUtil.getDisplayName(
                            cb,
                            cq,
                            eventData.get(EventDataEntity_.name),
                            locale));
                } else {
                    selectionList.add(eventData.get(EventDataEntity_.name));
                }
                selectionList.add(eventData.get(EventDataEntity_.numberValue));

                if (locale != null) {
                    selectionList.add(LocalizationQueryUtil.getDisplayName(
                            cb,
                            cq,
                            eventData.get(EventDataEntity_.stringValue),
                            locale));
                } else {
                    selectionList.add(eventData.get(EventDataEntity_.stringValue));
                }
                selectionList.add(eventData.get(EventDataEntity_.timeStampValue));
            }
            // Requiring the name on this join drops events that lack the field, even though the
            // join is a left outer join.
            pred = cb.and(pred, cb.equal(eventData.get(EventDataEntity_.name), fieldname));
        }

        // Filters on fields not requested for display each get an extra join that only restricts
        // the events and adds no selected columns.
        if ((filterSet != null) && !filterSet.isEmpty()) {
            for (DataFilter filter : filterSet) {

                Join<EventEntity, EventDataEntity> eventData =
                        event.join(EventEntity_.eventDataCollection, JoinType.LEFT);
                Predicate dataNamePred =
                        cb.equal(eventData.get(EventDataEntity_.name), filter.getName());

                Predicate dataValuePred =
                        predicateForEventDataFilter(cb, eventData, filter);

                pred = cb.and(pred, dataValuePred, dataNamePred);
            }
        }

        // The query counts the distinct ids of the matching events, as the data joins give one row
        // per data value. Range is not applied, so this is the total count, not the page size.
        if (count) {
            cq.multiselect(cb.countDistinct(event.get(EventEntity_.eventId)));
            cq.where(cb.and(pred));
        } else {
            // Rows come newest first; distinct collapses rows that the joins repeat with identical
            // selected values.
            cq.distinct(true);
            cq.where(cb.and(pred));
            cq.orderBy(cb.desc(event.get(EventEntity_.saveTimeStamp)));
            cq.multiselect(selectionList);
        }
    }

    @Override
    public void createApplication(final String appName) {
        // Creates the application with a newly created resource entity.
        this.createApplication(appName, null);
    }

    @Override
    public void createApplication(final String appName, final Long resourceId) {
        // With no resourceId a new resource entity is created for the application class; otherwise
        // the existing resource with that id is linked.
        ResourceEntity re = null;
        if (resourceId == null) {
            re = resourceCoreService.createResourceEntity(ApplicationEntity.class.getName());
        } else {
            re = resourceCoreService.getResourceEntityById(resourceId);
        }

        ApplicationEntity ae =
                new ApplicationEntity(appName, re);
        // The unique name is not checked before persisting; findApplicationByUniqueName logs a
        // warning and takes the first match when names repeat.
        this.em.persist(ae);
    }

    /**
     * Forwards the event to every external logging service whose setting matches it. Settings are
     * reread on each call and the pattern caches refreshed first, so each setting's filters are
     * present as keys in the caches. A setting marked optional swallows its failures; any other
     * failure is raised as EventLoggingException and stops the export.
     */
    private void exportToLogServices(final Event event) throws EventLoggingException {
        List<ExternalLoggingSettingEntity> externalLoggingSettings = getExternalLoggingSettings();
        updatePatterns(externalLoggingSettings);

        for (ExternalLoggingSettingEntity externalLoggingSettingEntity : externalLoggingSettings) {
            String applicationName = externalLoggingSettingEntity.getApplicationFilter();
            Pattern pattern = applicationPattern.get(applicationName);
            // find() matches anywhere in the name, so a filter "pay" matches application
            // "payments" unless the regex is anchored.
            Matcher applicationMatcher = pattern.matcher(event.getApplicationName());
            if (applicationMatcher.find()) {
                String eventTypeFilter = externalLoggingSettingEntity.getEventTypeFilter();
                Matcher eventTypeMatcher = eventTypePattern.get(eventTypeFilter).matcher(event.getName());
                if (eventTypeMatcher.find()) {
                    // Null here means the service lookup failed; an empty list just logs nowhere.
                    List<LoggingServiceFactory> factories = getLoggingServiceFactories(externalLoggingSettingEntity
                            .getServiceFilter());
                    // When the lookup failed, an optional setting is skipped as a whole by moving
                    // on to the next setting.
                    if (factories == null) {
                        Boolean optional = externalLoggingSettingEntity.getOptional();
                        if ((optional != null) && optional) {
                            continue;
                        } else {
                            throw new EventLoggingException("Service not found");
                        }

                    }

                    for (LoggingServiceFactory loggingServiceFactory : factories) {

                        try {
                            String properties = externalLoggingSettingEntity
                                    .getProperties();
                            // The setting's properties text is parsed in java.util.Properties
                            // format and handed to each factory; a null text gives empty
                            // properties.
                            Properties props = new Properties();
                            if (properties != null) {
                                props.load(new StringReader(properties));
                            }
                            loggingServiceFactory.createService(props).logEvent(event);

                        } catch (EventLoggingException e) {
                            Boolean optional = externalLoggingSettingEntity.getOptional();
                            if ((optional != null) && optional) {
                                continue;
                            } else {
                                throw e;
                            }
                        } catch (UnsupportedEncodingException e) {
                            Boolean optional = externalLoggingSettingEntity.getOptional();
                            if ((optional != null) && optional) {
                                continue;
                            } else {
                                throw new EventLoggingException(e);
                            }
                        } catch (IOException e) {
                            Boolean optional = externalLoggingSettingEntity.getOptional();
                            if ((optional != null) && optional) {
                                continue;
                            } else {
                                throw new EventLoggingException(e);
                            }
                        }
                    }

                }
            }
        }
    }

    /**
     * Turns search rows into EventUi objects. Fixed columns fill the event fields. At the first
     * index of a data block, the type is read and the matching value column is picked, then the
     * index jumps past the block. For a 14-column row with two fields, the blocks start at 4 and
     * 9.
     */
    private List<EventUi> fillDTOFromObjects(final List<Object[]> events) {

        List<EventUi> result = new ArrayList<>();

        for (Object[] objects : events) {
            EventUi eventUi = new EventUi();
            // Data map keyed by the stored data name read from each block.
            eventUi.setEventData(new HashMap<String, EventData>());
            for (int i = 0; i < objects.length; i++) {
                switch (i) {
                    case EVENT_SAVE_TIMESTAMP_RETURN_PLACE_IN_SQL_QUERY:
                        eventUi.setSaveTimeStamp(
                                ((Calendar) objects[i]).getTime());
                        break;
                    case EVENT_ID_RETURN_PLACE_IN_SQL_QUERY:
                        eventUi.setId((Long) objects[i]);
                        break;
                    case EVENT_NAME_RETURN_PLACE_IN_SQL_QUERY:
                        eventUi.setName((String) objects[i]);
                        break;
                    case EVENT_APPLICATION_NAME_RETURN_PLACE_IN_SQL_QUERY:
                        eventUi.setApplicationName((String) objects[i]);
                        break;
                    // Any index from 4 upward is the type column of a data block, since the jump
                    // below never lands inside a block.
                    default:
                        EventData eventData = null;
                        String eventDataName =
                                (String) objects[i + EVENT_DATA_NAME_RETURN_PLACE_OFFSET_IN_SQL_QUERY];
                        EventDataType eventDataType = (EventDataType) objects[i];
                        switch (eventDataType) {
                            case NUMBER:
                                eventData = new EventData(
                                        eventDataName,
                                        (Double) objects[i + EVENT_DATA_NUMBER_VALUE_RETURN_PLACE_OFFSET_IN_SQL_QUERY]);
                                break;
                            case STRING:
                                eventData = new EventData(
                                        eventDataName,
                                        true,
                                        (String) objects[i + EVENT_DATA_STRING_VALUE_RETURN_PLACE_OFFSET_IN_SQL_QUERY]);
                                break;
                            case TIMESTAMP:
                                eventData = new EventData(
                                        eventDataName,
                                        (Calendar) objects[i + EVENT_DATA_DATE_VALUE_RETURN_PLACE_OFFSET_IN_SQL_QUERY]);
                                break;
                            // Binary and text values are not among the selected columns, so these
                            // entries carry only the name and type.
                            case BINARY:
                                eventData = new EventData(eventDataName, (byte[]) null);
                                break;
                            case TEXT:
                                eventData = new EventData(eventDataName, false, null);
                                break;
                            default:
                                break;
                        }
                        if (eventData != null) {
                            eventUi.getEventData().put(eventDataName, eventData);
                        }
                        // Together with the loop's i++ this advances five columns, to the next
                        // block's type column.
                        i += EVENT_DATA_STEP_AMOUNT_IN_SQL_QUERY;
                        break;
                }
            }
            result.add(eventUi);
        }
        return result;
    }

    @Override
    public Application findAppByName(final String appName) {
        // Returns null when no application has the name.
        ApplicationEntity ae = findApplicationByUniqueName(appName);

        ApplicationTransformer at = new ApplicationTransformer();
        if (ae == null) {
            return null;
        } else {
            return at.transform(ae);
        }
    }

    /**
     * Looks up an application by exact unique name and returns null if none exists.
     */
    public ApplicationEntity findApplicationByUniqueName(final String uniqueName) {
        CriteriaBuilder cb = this.em.getCriteriaBuilder();
        CriteriaQuery<ApplicationEntity> cq = cb.createQuery(ApplicationEntity.class);

        Root<ApplicationEntity> root = cq.from(ApplicationEntity.class);

        cq.where(cb.equal(root.get(ApplicationEntity_.uniqueName), uniqueName));

        List<ApplicationEntity> aeList = em.createQuery(cq).getResultList();
        ApplicationEntity ae = null;
        // When names repeat, a warning is logged and the first row is returned; the query has no
        // ordering, so which row comes first is not fixed.
        if (aeList.size() > 0) {
            if (aeList.size() > 1) {
                LOGGER.warning(
                        "More than one application exists with name \'"
                                + uniqueName + "'");
            }
            ae = aeList.get(0);
        }

        return ae;
    }

    /**
     * Builds the event-level part of the search. Application ids are required and matched with IN;
     * event type ids and the time bounds apply only when given. Both bounds are inclusive, so an
     * event saved exactly at eventsTo is included.
     */
    private Predicate generatePredicateForSearchQuery(final Long[] selectedAppId,
            final Long[] selectedEventTypeId, final Calendar eventsFrom, final Calendar eventsTo,
            final CriteriaBuilder cb, final Root<EventEntity> event,
            final Join<EventEntity, EventTypeEntity> eventType,
            final Join<EventTypeEntity, ApplicationEntity> application) {

        Predicate pred = cb.conjunction();

        // selectedAppId must be non-null, since Arrays.asList throws NullPointerException for a
        // null array.
        pred = cb.and(pred,
                application.get(ApplicationEntity_.applicationId).in(Arrays.asList(selectedAppId)));

        if (selectedEventTypeId != null) {
            pred = cb.and(pred,
                    eventType.get(EventTypeEntity_.eventTypeId).in(
                            Arrays.asList(selectedEventTypeId)));
        }

        if (eventsFrom != null) {
            pred = cb.and(pred,
                    cb.greaterThanOrEqualTo(
                            event.get(EventEntity_.saveTimeStamp), eventsFrom));
        }
        if (eventsTo != null) {
            pred = cb.and(pred,
                    cb.lessThanOrEqualTo(
                            event.get(EventEntity_.saveTimeStamp), eventsTo));
        }
        return pred;
    }

    @Override
    public List<Application> getApplications() {
        // Reads every application, with no filter or paging.
        List<Application> appList = new ArrayList<>();
        CriteriaBuilder cb = this.em.getCriteriaBuilder();
        CriteriaQuery<ApplicationEntity> cq = cb.createQuery(ApplicationEntity.class);
        cq.from(ApplicationEntity.class);

        List<ApplicationEntity> aeList = em.createQuery(cq).getResultList();

        ApplicationTransformer at = new ApplicationTransformer();
        for (ApplicationEntity ae : aeList) {
            appList.add(at.transform(ae));
        }
        return appList;
    }

    /**
     * Finds the event type by name within the named application. Returns null if none matches, and
     * the first match with a warning if there are duplicates.
     */
    @Override
    public EventTypeEntity getEventType(final String applicationName, final String eventTypeName) {

        CriteriaBuilder cb = this.em.getCriteriaBuilder();
        CriteriaQuery<EventTypeEntity> cq = cb.createQuery(EventTypeEntity.class);

        Root<EventTypeEntity> r = cq.from(EventTypeEntity.class);

        cq.where(cb.and(
                cb.equal(r.get(EventTypeEntity_.name), eventTypeName),
                cb.equal(r.get(EventTypeEntity_.application).get(ApplicationEntity_.uniqueName),
                        applicationName)));

        EventTypeEntity et = null;
        List<EventTypeEntity> etList = this.em.createQuery(cq).getResultList();
        if (etList.size() > 0) {
            if (etList.size() > 1) {
                LOGGER.warning(
                        "More than one event type exists with in application \'"
                                + applicationName + "\' with name \'" + eventTypeName + "'");
            }
            et = etList.get(0);
        }

        return et;
    }

    /**
     * Returns a list because nothing here prevents several types with the same name in one
     * application; the list is empty when none match.
     */
    @Override
    public List<EventType> getEventTypeByNameForApplication(final Long selectedAppId,
            final String eventName) {
        List<EventType> etList = new ArrayList<>();

        CriteriaBuilder cb = this.em.getCriteriaBuilder();
        CriteriaQuery<EventTypeEntity> cq = cb.createQuery(EventTypeEntity.class);

        Root<EventTypeEntity> root = cq.from(EventTypeEntity.class);
        Predicate predicate =
                cb.equal(root.get(EventTypeEntity_.application)
                        .get(ApplicationEntity_.applicationId), selectedAppId);
        predicate = cb.and(predicate, cb.equal(root.get(EventTypeEntity_.name), eventName));
        cq.where(predicate);

        List<EventTypeEntity> eteList = em.createQuery(cq).getResultList();

        EventTypeTransformer ett = new EventTypeTransformer();
        for (EventTypeEntity ete : eteList) {
            etList.add(ett.transform(ete));
        }

        return etList;
    }

    @Override
    public List<EventType> getEventTypesByApplication(final Long selectedAppId) {
        List<EventType> etList = new ArrayList<>();
        CriteriaBuilder cb = this.em.getCriteriaBuilder();
        CriteriaQuery<EventTypeEntity> cq = cb.createQuery(EventTypeEntity.class);

        Root<EventTypeEntity> root = cq.from(EventTypeEntity.class);
        cq.where(cb.equal(root.get(EventTypeEntity_.application)
                .get(ApplicationEntity_.applicationId), selectedAppId));

        List<EventTypeEntity> eteList = em.createQuery(cq).getResultList();

        EventTypeTransformer ett = new EventTypeTransformer();
        for (EventTypeEntity ete : eteList) {
            etList.add(ett.transform(ete));
        }

        return etList;
    }

    /**
     * Every setting is read on each export, so changes take effect on the next logged event.
     */
    private List<ExternalLoggingSettingEntity> getExternalLoggingSettings() {
        CriteriaBuilder cb = this.em.getCriteriaBuilder();
        CriteriaQuery<ExternalLoggingSettingEntity> cq = cb.createQuery(ExternalLoggingSettingEntity.class);
        cq.from(ExternalLoggingSettingEntity.class);

        return this.em.createQuery(cq).getResultList();
    }

    /**
     * Returns null instead of throwing when the service locator fails; exportToLogServices then
     * decides by the setting's optional flag.
     */
    private List<LoggingServiceFactory> getLoggingServiceFactories(final String serviceFilter) {
        try {
            return ServiceLocatorUtil.getServices(LoggingServiceFactory.class, serviceFilter);
        } catch (ServiceLocatorException e) {
            return null;
        }
    }

    /**
     * Double-checked creation: an unlocked lookup comes first, then a pessimistic write lock on
     * the application row and a second lookup. Two callers creating the same type therefore queue
     * on the lock, and the second finds the first one's type. em.lock needs an active transaction.
     * Applications are never created here; a missing one fails.
     */
    @Override
    public EventTypeEntity getOrCreateEventType(final String applicationName,
            final String eventTypeName)
            throws EventLoggingException {

        EventTypeEntity et = getEventType(applicationName, eventTypeName);
        if (et == null) {
            ApplicationEntity ae =
                    findApplicationByUniqueName(applicationName);
            if (ae == null) {
                throw new EventLoggingException("Application does not exist: " + applicationName);
            }
            this.em.lock(ae, LockModeType.PESSIMISTIC_WRITE);
            // The repeat lookup after locking catches a type that another transaction created
            // while this one waited.
            et = getEventType(applicationName, eventTypeName);
            if (et == null) {
                ResourceEntity resourceEntity = this.resourceCoreService.createResourceEntity(
                        EventTypeEntity.class.getName());
                et = new EventTypeEntity(eventTypeName, resourceEntity, ae);
                this.em.persist(et);
            }
        }
        return et;
    }

    /**
     * Runs the search twice with the same arguments: once for the page of rows using range, once
     * for the total count without range. The Page holds the rows, the total and
     * range.getFirstResult().
     */
    @Override
    public Page<EventUi> getResult(final Long[] selectedAppId, final Long[] selectedEventTypeId,
            final List<String> dataFields, final List<DataFilter> dataFilter,
            final Calendar eventsFrom, final Calendar eventsTo,
            final Range range, final Locale locale) {

        ValidationUtil.isNotNull(range, "range cannot be null");
        ValidationUtil.isNotNull(range.getMaxResults(), "max results cannot be null");
        ValidationUtil.isGreaterThan(AUDIT_SEARCH_MAX_RESULT_LIMIT, range.getMaxResults(),
                "max results must be less than " + AUDIT_SEARCH_MAX_RESULT_LIMIT);

        CriteriaBuilder cb = this.em.getCriteriaBuilder();
        // Object[] rows, because the number of selected columns varies with the number of data
        // fields.
        CriteriaQuery<Object[]> cq = cb.createQuery(Object[].class);

        constructQueryForResult(selectedAppId, selectedEventTypeId, dataFields, dataFilter,
                eventsFrom, eventsTo, cb, cq, locale, false);

        TypedQuery<Object[]> typedQuery = em.createQuery(cq);
        // Only the row query is paged; the count query below is not, so count is the full total.
        typedQuery = JpaUtil.addRange(typedQuery, range);
        List<Object[]> events = typedQuery.getResultList();

        List<EventUi> result = fillDTOFromObjects(events);

        // A fresh query object is needed, since constructQueryForResult adds its own root to
        // whatever query it receives.
        CriteriaQuery<Long> countCriteriaQuery = cb.createQuery(Long.class);

        constructQueryForResult(
                selectedAppId,
                selectedEventTypeId,
                dataFields,
                dataFilter,
                eventsFrom,
                eventsTo,
                cb,
                countCriteriaQuery,
                locale,
                true);

        TypedQuery<Long> countTypedQuery = em.createQuery(countCriteriaQuery);

        Long count = countTypedQuery.getSingleResult();

        return new Page<EventUi>(result, count, range.getFirstResult());
    }

    /**
     * Lists the distinct data field names and types found on events of the chosen applications
     * and, if given, event types. Grouping by name and type gives one entry per pair, so a name
     * stored with two types appears twice. The inner joins skip events without data.
     */
    @Override
    public List<FieldWithType> getResultFieldsWithTypes(final Long[] selectedAppId,
            final Long[] selectedEventTypeId) {

        CriteriaBuilder cb = this.em.getCriteriaBuilder();
        CriteriaQuery<FieldWithType> cq = cb.createQuery(FieldWithType.class);

        Root<EventEntity> event = cq.from(EventEntity.class);

        Join<EventEntity, EventDataEntity> eventData =
                event.join(EventEntity_.eventDataCollection, JoinType.INNER);

        // multiselect with a non-array result class builds each FieldWithType from the selected
        // name and type, in this order.
        cq.multiselect(eventData.get(EventDataEntity_.name),
                eventData.get(EventDataEntity_.eventDataType));

        Join<EventEntity, EventTypeEntity> eventType =
                event.join(EventEntity_.eventType, JoinType.INNER);

        Join<EventTypeEntity, ApplicationEntity> application =
                eventType.join(EventTypeEntity_.application, JoinType.INNER);

        cq.groupBy(eventData.get(EventDataEntity_.name),
                eventData.get(EventDataEntity_.eventDataType));

        Predicate pred = cb.conjunction();
        // selectedAppId must be non-null here, as in the search query.
        pred = cb.and(pred,
                application.get(ApplicationEntity_.applicationId).in(Arrays.asList(selectedAppId)));

        if (selectedEventTypeId != null) {
            pred = cb.and(
                    pred,
                    eventType.get(EventTypeEntity_.eventTypeId).in(
                            Arrays.asList(selectedEventTypeId)));
        }

        cq.where(cb.and(pred));
        return em.createQuery(cq).getResultList();
    }

    @Override
    public void logEvent(final Event event) throws EventLoggingException {
        // Resolves or creates the event type first, so an unknown application fails before any
        // export.
        EventTypeEntity et = this.getOrCreateEventType(event.getApplicationName(),
                event.getName());

        List<EventDataEntity> edList = new ArrayList<>(event.getEventDataArray().length);

        // Export runs before the event itself is persisted. If it throws, the event is not stored,
        // though a newly created event type has already been persisted.
        exportToLogServices(event);

        for (EventData eventData : event.getEventDataArray()) {
            EventDataEntity ed = new EventDataEntity();
            ed.setName(
                    eventData.getName());
            EventDataType edt = eventData.getEventDataType();
            ed.setEventDataType(edt);

            // Only the column for the entry's type is set; STRING and TEXT both read getTextValue
            // but are stored in different columns.
            if (edt.equals(EventDataType.BINARY)) {
                ed.setBinaryValue(
                        eventData.getBinaryValue());
            } else if (edt.equals(EventDataType.NUMBER)) {
                ed.setNumberValue(eventData.getNumberValue());
            } else if (edt.equals(EventDataType.STRING)) {
                ed.setStringValue(eventData.getTextValue());
            } else if (edt.equals(EventDataType.TEXT)) {
                ed.setTextValue(eventData.getTextValue());
            } else if (edt.equals(EventDataType.TIMESTAMP)) {
                ed.setTimeStampValue(eventData.getTimestampValue());
            }

            edList.add(ed);
        }

        // The save timestamp is the current time at this point, not a time taken from the Event.
        EventEntity e = new EventEntity(et, edList, Calendar.getInstance(), null);
        this.em.persist(e);
    }

    /**
     * Converts untyped maps into EventData and delegates to logEvent(Event). Each map is keyed by
     * type names, and the first non-null value among STRING, TEXT, NUMBER and TIMESTAMP is used. A
     * map holding both STRING and NUMBER therefore keeps only the string. A map with none of these
     * keys still adds an EventData with no value set.
     */
    @Override
    public void logEvent(final String eventName, final String appName,
            final List<Map<String, Serializable>> eventDataList) throws EventLoggingException {
        List<EventData> edList = new ArrayList<>();
        for (Map<String, Serializable> m : eventDataList) {
            EventData ed = new EventData();
            if (m.get(EventDataType.STRING.toString()) != null) {
                ed.setTextValue(
                        (String) m.get(EventDataType.STRING.toString()));
            } else if (m.get(EventDataType.TEXT.toString()) != null) {
                ed.setTextValue(
                        (String) m.get(EventDataType.TEXT.toString()));
            } else if (m.get(EventDataType.NUMBER.toString()) != null) {
                // Any Number is accepted and widened, so Integer 5 is stored as 5.0.
                ed.setNumberValue(
                        ((Number) m.get(EventDataType.NUMBER.toString())).doubleValue());
            } else if (m.get(EventDataType.TIMESTAMP.toString()) != null) {
                ed.setTimestampValue(
                        (Calendar) m.get(EventDataType.TIMESTAMP.toString()));
            }
            edList.add(ed);
        }

        Event event = new Event(null, eventName, appName, new Date(), edList.toArray(new EventData[0]));
        logEvent(event);
    }

    // Operator codes: 3 = prefix like, 1 = equal, 0 = greater than, 2 = less than.
    private Predicate predicateForEventDataFilter(final CriteriaBuilder cb,
            final Join<EventEntity, EventDataEntity> eventData,
            final DataFilter df) {

        // Only the listed operator and type pairs produce a predicate: STRING supports all four
        // codes, NUMBER and TIMESTAMP only 1, 0 and 2. Any other pair, including BINARY or TEXT,
        // leaves this null. The comparisons are strict, so greater than 10 excludes 10.
        Predicate dataValuePred = null;

        if ((df.getOperator().intValue() == 3)
                && (df.getEventDataType() == EventDataType.STRING)) {
            // The filter text becomes a prefix pattern: "abc" matches "abc" and "abcd" but not
            // "xabc"; a % or _ inside the text acts as a LIKE wildcard.
            dataValuePred =
                    cb.like(eventData.get(EventDataEntity_.stringValue), df.getTextValue() + "%");
        } else if ((df.getOperator().intValue() == 1)
                && (df.getEventDataType() == EventDataType.STRING)) {
            dataValuePred = cb.equal(eventData.get(EventDataEntity_.stringValue), df.getTextValue());
        } else if ((df.getOperator().intValue() == 0)
                && (df.getEventDataType() == EventDataType.STRING)) {
            dataValuePred =
                    cb.greaterThan(eventData.get(EventDataEntity_.stringValue), df.getTextValue());
        } else if ((df.getOperator().intValue() == 2)
                && (df.getEventDataType() == EventDataType.STRING)) {
            dataValuePred =
                    cb.lessThan(
                            eventData.get(EventDataEntity_.stringValue), df.getTextValue());
        } else if ((df.getOperator().intValue() == 1)
                && (df.getEventDataType() == EventDataType.NUMBER)) {
            dataValuePred =
                    cb.equal(eventData.get(EventDataEntity_.numberValue), df.getNumberValue());
        } else
            if ((df.getOperator().intValue() == 0)
                    && (df.getEventDataType() == EventDataType.NUMBER)) {
            dataValuePred =
                    cb.greaterThan(
                            eventData.get(EventDataEntity_.numberValue), df.getNumberValue());
        } else if ((df.getOperator().intValue() == 2)
                && (df.getEventDataType() == EventDataType.NUMBER)) {
            dataValuePred =
                    cb.lessThan(
                            eventData.get(EventDataEntity_.numberValue), df.getNumberValue());
        } else if ((df.getOperator().intValue() == 1)
                && (df.getEventDataType() == EventDataType.TIMESTAMP)) {

            dataValuePred =
                    cb.equal(eventData.get(EventDataEntity_.timeStampValue),
                            df.getTimestampValue());
        } else if ((df.getOperator().intValue() == 0)
                && (df.getEventDataType() == EventDataType.TIMESTAMP)) {
            dataValuePred =
                    cb.greaterThan(
                            eventData.get(EventDataEntity_.timeStampValue),
                            df.getTimestampValue());
        } else if ((df.getOperator().intValue() == 2)
                && (df.getEventDataType() == EventDataType.TIMESTAMP)) {
            dataValuePred =
                    cb.lessThan(
                            eventData.get(EventDataEntity_.timeStampValue),
                            df.getTimestampValue());
        }
        return dataValuePred;
    }

    @Override
    public EventUi readEvent(final long eventId, final List<String> dataFields) {
        // Loads one event by id and copies only the requested data fields.
        return transformEventEntity(em.find(EventEntity.class, eventId), dataFields);
    }

    public void setEm(final EntityManager em) {
        this.em = em;
    }

    public void setResourceCoreService(final ResourceCoreService resourceCoreService) {
        this.resourceCoreService = resourceCoreService;
    }

    /**
     * Copies the fixed event fields, then for each requested field the first data entry with that
     * name. A field the event lacks still gets a key with a null value; null dataFields gives an
     * empty map.
     */
    private EventUi transformEventEntity(final EventEntity event, final List<String> dataFields) {
        EventUi eu = new EventUi();
        eu.setApplicationName(event.getEventType().getApplication().getUniqueName());
        eu.setName(event.getEventType().getName());
        eu.setId(event.getEventId());
        eu.setSaveTimeStamp(event.getSaveTimeStamp().getTime());

        EventData ed;

        Map<String, EventData> eventDataMap = new HashMap<String, EventData>();
        if (dataFields != null) {
            for (String field : dataFields) {
                ed = null;
                // The whole data collection is scanned once per field, so the cost grows with the
                // number of fields times the number of entries.
                Iterator<EventDataEntity> iter = event.getEventDataCollection().iterator();
                while ((ed == null) && iter.hasNext()) {
                    EventDataEntity ede = iter.next();
                    if (field.equals(ede.getName())) {
                        ed = new EventDataTransformer().transform(ede);
                    }
                }
                eventDataMap.put(field, ed);
            }
        }
        eu.setEventData(eventDataMap);
        return eu;
    }

    /**
     * Rebuilds both caches from the current settings. Compiled patterns whose regex text is
     * unchanged are reused, and those no longer used by any setting are dropped. Filter strings
     * must be non-null, since ConcurrentHashMap rejects null keys. An invalid regex makes
     * Pattern.compile throw PatternSyntaxException.
     */
    private void updatePatterns(final List<ExternalLoggingSettingEntity> externalLoggingSettings) {
        Map<String, Pattern> newEventTypePatterns = new ConcurrentHashMap<String, Pattern>();
        Map<String, Pattern> newApplicationPatterns = new ConcurrentHashMap<String, Pattern>();

        if (applicationPattern == null) {
            applicationPattern = new ConcurrentHashMap<String, Pattern>();
        }
        if (eventTypePattern == null) {
            eventTypePattern = new ConcurrentHashMap<String, Pattern>();
        }
        for (ExternalLoggingSettingEntity setting : externalLoggingSettings) {
            if (applicationPattern.containsKey(setting.getApplicationFilter())) {
                newApplicationPatterns.put(setting.getApplicationFilter(),
                        applicationPattern.get(setting.getApplicationFilter()));
            } else {
                newApplicationPatterns.put(setting.getApplicationFilter(),
                        Pattern.compile(setting.getApplicationFilter()));
            }

            if (eventTypePattern.containsKey(setting.getEventTypeFilter())) {
                newEventTypePatterns.put(setting.getEventTypeFilter(),
                        eventTypePattern.get(setting.getEventTypeFilter()));
            } else {
                newEventTypePatterns.put(setting.getEventTypeFilter(),
                        Pattern.compile(setting.getEventTypeFilter()));
            }
        }
        this.eventTypePattern = newEventTypePatterns;
        this.applicationPattern = newApplicationPatterns;
    }
}
