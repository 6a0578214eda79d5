/*
 * Exercises AuditServiceImpl against a shared in-memory H2 database. Each test builds a fresh
 * entity manager and service and works inside a transaction that begin starts and rollback undoes,
 * so no data outlives a test. seed logs three events whose fields s, n and t rise with each event,
 * and search, words and day keep queries and expected values short. A logging service factory that
 * always throws is registered once for all tests; tests that need forwarding register their own
 * factory under a name that a stored setting's filter selects.
 */
package biz.fenrevo.audit.core;

import static biz.fenrevo.audit.api.dto.EventDataType.NUMBER;
import static biz.fenrevo.audit.api.dto.EventDataType.STRING;
import static biz.fenrevo.audit.api.dto.EventDataType.TIMESTAMP;
import static java.util.stream.Collectors.toList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
import biz.fenrevo.audit.core.transform.EventTransformer;
import biz.fenrevo.audit.entity.ApplicationEntity;
import biz.fenrevo.audit.entity.EventEntity;
import biz.fenrevo.audit.entity.ExternalLoggingSettingEntity;
import biz.fenrevo.resource.core.ResourceCoreServiceImpl;
import biz.fenrevo.util.lang.paging.Page;
import biz.fenrevo.util.lang.paging.Range;
import biz.fenrevo.util.service.core.ServiceLocatorUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * Each test runs in one transaction, as a caller would, and rolls it back.
 */
class AuditServiceImplTest {

    /**
     * Indexed by seed's loop counter: event i gets s = WORDS[i], n = i + 1 and t = day(i + 1).
     */
    private static final String[] WORDS = {"apple", "banana", "cherry"};

    /**
     * Shared by all tests. DB_CLOSE_DELAY=-1 keeps the named in-memory database alive after each
     * entity manager closes.
     */
    private static EntityManagerFactory emf;

    private EntityManager em;

    private AuditServiceImpl svc;

    @BeforeAll
    static void open() {
        emf = Persistence.createEntityManagerFactory("fenrevo",
                Map.of("javax.persistence.jdbc.url", "jdbc:h2:mem:auditTest;DB_CLOSE_DELAY=-1"));
        // Its service throws on every event. The forwarding test reaches it through the filter
        // (name=failing).
        register("failing", props -> event -> {
            throw new EventLoggingException("down");
        });
    }

    @AfterAll
    static void close() {
        emf.close();
    }

    @BeforeEach
    void begin() {
        em = emf.createEntityManager();
        ResourceCoreServiceImpl resources = new ResourceCoreServiceImpl();
        resources.setEm(em);
        svc = new AuditServiceImpl();
        svc.setEm(em);
        svc.setResourceCoreService(resources);
        // Started here so service calls run in a caller's transaction, as they would in a program.
        em.getTransaction().begin();
    }

    @AfterEach
    void rollback() {
        // Undoes every write, so the next test starts from an empty database. The single-result
        // query in the map-form test relies on this.
        em.getTransaction().rollback();
        em.close();
    }

    @Test
    void applicationsAreCreatedFoundAndListed() {
        svc.createApplication("a");
        Application a = svc.findAppByName("a");
        // Passing an existing resource id makes the new application share that resource instead of
        // creating one.
        svc.createApplication("b", a.getResourceId());
        assertEquals(a.getResourceId(), svc.findAppByName("b").getResourceId());
        assertNull(svc.findAppByName("none"));
        assertEquals(List.of("a", "b"),
                svc.getApplications().stream().map(Application::getUniqueName).sorted().collect(toList()));
        // The resource row created for an application records the application entity's class name
        // as its type.
        assertEquals(ApplicationEntity.class.getName(), em.createQuery(
                "select r.typeName from ResourceEntity r where r.resourceId = :id", String.class)
                .setParameter("id", a.getResourceId()).getSingleResult());
    }

    @Test
    void eventTypesAreCreatedOnceAndFound() throws Exception {
        svc.createApplication("app");
        Long app = svc.findAppByName("app").getId();
        Long login = svc.getOrCreateEventType("app", "login").getEventTypeId();
        // A second call for the same name returns the same id, so no duplicate type is made.
        assertEquals(login, svc.getOrCreateEventType("app", "login").getEventTypeId());
        svc.getOrCreateEventType("app", "logout");
        assertEquals(login, svc.getEventType("app", "login").getEventTypeId());
        assertEquals(List.of("login", "logout"), svc.getEventTypesByApplication(app).stream()
                .map(EventType::getName).sorted().collect(toList()));
        assertEquals(List.of(login), svc.getEventTypeByNameForApplication(app, "login").stream()
                .map(EventType::getId).collect(toList()));
        // Event types can only be made for an existing application.
        assertThrows(EventLoggingException.class, () -> svc.getOrCreateEventType("none", "login"));
    }

    @Test
    void logEventStoresTypedValuesAndSaveTime() throws Exception {
        svc.createApplication("app");
        long before = System.currentTimeMillis();
        // The boolean picks the type: true stores STRING and false stores TEXT, as the expected
        // list shows.
        svc.logEvent(new Event(null, "e", "app", null, new EventData[] {new EventData("n", 1.5),
                new EventData("s", true, "str"), new EventData("x", false, "text"),
                new EventData("t", day(1)), new EventData("b", new byte[] {7})}));
        // In the map form each key names a type and its value is the value. The expected list
        // shows the TEXT entry stored as STRING and the integer 4 as 4.0.
        svc.logEvent("m", "app", List.<Map<String, Serializable>>of(Map.of("STRING", "s2"),
                Map.of("TEXT", "t2"), Map.of("NUMBER", 4), Map.of("TIMESTAMP", day(2))));
        em.flush();
        // flush writes the rows and clear drops the cached entities, so the queries below read
        // what was actually stored.
        em.clear();
        Calendar saved = em.createQuery("select min(e.saveTimeStamp) from EventEntity e", Calendar.class)
                .getSingleResult();
        long savedAt = saved.getTimeInMillis();
        assertTrue(before <= savedAt && savedAt <= System.currentTimeMillis());
        List<String> stored = new ArrayList<>();
        for (Object[] r : em.createQuery("select d.eventDataType, d.numberValue, d.stringValue,"
                + " d.textValue, d.timeStampValue, d.binaryValue from EventDataEntity d"
                + " order by d.eventDataId", Object[].class).getResultList()) {
            // Takes the first non-null value column in the order number, string, text, timestamp
            // and binary. A timestamp is shown as its day of month and bytes as an array, so the
            // byte row gives [7].
            Object v = r[1] != null ? r[1] : r[2] != null ? r[2] : r[3] != null ? r[3]
                    : r[4] != null ? ((Calendar) r[4]).get(Calendar.DATE) : Arrays.toString((byte[]) r[5]);
            stored.add(r[0] + "=" + v);
        }
        assertEquals(List.of("NUMBER=1.5", "STRING=str", "TEXT=text", "TIMESTAMP=1", "BINARY=[7]",
                "STRING=s2", "STRING=t2", "NUMBER=4.0", "TIMESTAMP=2"), stored);
    }

    @Test
    void forwardsMatchingEventsWithTheSettingsProperties() throws Exception {
        List<String> got = new ArrayList<>();
        register("forward", props -> event -> got.add(event.getName() + " " + props.getProperty("k")));
        // The pattern ^app$ matches the application and ^log matches login but not view. The
        // properties text k=v reaches the factory as property k, so only login of app is
        // forwarded, as "login v".
        em.persist(new ExternalLoggingSettingEntity("^app$", "^log", "(name=forward)", false, "k=v"));
        svc.createApplication("app");
        svc.createApplication("other");
        svc.logEvent(event("app", "login"));
        svc.logEvent(event("app", "view"));
        svc.logEvent(event("other", "login"));
        assertEquals(List.of("login v"), got);
    }

    @ParameterizedTest
    @CsvSource({"(name=failing), true", "(name=failing), false", "(((, true", "(((, false"})
    void forwardingFailuresAbortLoggingUnlessOptional(String filter, boolean optional) throws Throwable {
        // Either the always-failing service or the filter "(((", with no properties. When the
        // setting is not optional, logEvent throws and no event row remains; when it is optional,
        // the event is kept.
        em.persist(new ExternalLoggingSettingEntity("^app$", ".*", filter, optional, null));
        svc.createApplication("app");
        Executable log = () -> svc.logEvent(event("app", "login"));
        if (optional) {
            log.execute();
        } else {
            assertThrows(EventLoggingException.class, log);
        }
        assertEquals(optional ? 1L : 0L,
                em.createQuery("select count(e) from EventEntity e", Long.class).getSingleResult());
    }

    @Test
    void searchReturnsNewestFirstPageWithTotalCountAndBounds() throws Exception {
        Long app = seed();
        // Newest first: cherry, logged last, leads. getCount still counts all three events.
        Page<EventUi> page = search(app, null, 2);
        assertEquals(List.of("cherry", "banana"), words(page));
        assertEquals(3L, page.getCount());
        assertEquals("logout", page.getItems().get(0).getName());
        assertEquals("app", page.getItems().get(0).getApplicationName());
        Long[] login = {svc.getEventType("app", "login").getEventTypeId()};
        Calendar later = Calendar.getInstance();
        later.add(Calendar.HOUR, 1);
        // The fifth and sixth arguments bound the save time from below and above. Only the two
        // login events fall before an hour from now, and none fall after it.
        assertEquals(2L, svc.getResult(new Long[] {app}, login, List.of("s"), null, null, later,
                new Range(0, 10), null).getCount());
        assertEquals(0L, svc.getResult(new Long[] {app}, null, List.of("s"), null, later, null,
                new Range(0, 10), null).getCount());
    }

    @ParameterizedTest
    @CsvSource({"s, STRING, 0, banana, cherry", "s, STRING, 1, banana, banana", "s, STRING, 2, banana, apple",
        "s, STRING, 3, ch, cherry", "n, NUMBER, 0, 2, cherry", "n, NUMBER, 1, 2, banana",
        "n, NUMBER, 2, 2, apple", "t, TIMESTAMP, 0, 2, cherry", "t, TIMESTAMP, 1, 2, banana",
        "t, TIMESTAMP, 2, 2, apple"})
    void filterOperatorsOnRequestedAndOtherFields(String field, EventDataType type, int operator,
            String value, String expected) throws Exception {
        DataFilter filter = new DataFilter();
        filter.setName(field);
        filter.setEventDataType(type);
        filter.setOperator(operator);
        // The text value is always set; NUMBER and TIMESTAMP filters also get their typed value
        // parsed from the same string.
        filter.setTextValue(value);
        if (type == NUMBER) {
            filter.setNumberValue(Double.valueOf(value));
        } else if (type == TIMESTAMP) {
            filter.setTimestampValue(day(Integer.parseInt(value)));
        }
        Page<EventUi> page = search(seed(), List.of(filter), 10);
        assertEquals(List.of(expected), words(page));
        assertEquals(1L, page.getCount());
    }

    @Test
    void searchRefusesPagesOver200AndALocale() throws Exception {
        Long app = seed();
        // 200 is the largest accepted page size; 201 throws.
        assertEquals(3, search(app, null, 200).getItems().size());
        assertThrows(IllegalArgumentException.class, () -> search(app, null, 201));
        // Any non-null locale is refused.
        assertThrows(IllegalArgumentException.class, () -> svc.getResult(new Long[] {app}, null, List.of("s"),
                null, null, null, new Range(0, 10), Locale.ENGLISH));
    }

    @Test
    void fieldsWithTypesListEachFieldOnce() throws Exception {
        Map<String, EventDataType> fields = new HashMap<>();
        for (FieldWithType f : svc.getResultFieldsWithTypes(new Long[] {seed()}, null)) {
            // put returns a previous value only for a name seen before, so a repeated field fails
            // here.
            assertNull(fields.put(f.getName(), f.getType()));
        }
        assertEquals(Map.of("s", STRING, "n", NUMBER, "t", TIMESTAMP), fields);
    }

    @Test
    void readEventFillsTheRequestedFields() throws Exception {
        Long id = search(seed(), null, 1).getItems().get(0).getId();
        // The event is the logout one with n = 3.0. The unlogged name none still gets a key, so
        // the map holds two entries.
        EventUi read = svc.readEvent(id, List.of("n", "none"));
        assertEquals("logout", read.getName());
        assertEquals(3.0, read.getEventData().get("n").getNumberValue());
        assertEquals(2, read.getEventData().size());
        assertNull(read.getEventData().get("none"));
    }

    @Test
    void readEventOfAMapFormEventGivesTheFieldMappedToNull() throws Exception {
        svc.createApplication("app");
        svc.logEvent("batch", "app", List.<Map<String, Serializable>>of(Map.of("STRING", "batch-42"),
                Map.of("NUMBER", 17)));
        em.flush();
        em.clear();
        // A single result works only because the rollback left no other event behind.
        Long id = em.createQuery("select e.eventId from EventEntity e", Long.class).getSingleResult();
        Map<String, EventData> data = svc.readEvent(id, List.of("batch")).getEventData();
        assertTrue(data.containsKey("batch"));
        // The map-form event has no data named batch, so readEvent maps the requested name to null
        // rather than leaving the key out.
        assertNull(data.get("batch"));
    }

    @Test
    void transformCopiesTheEventWithAllItsData() throws Exception {
        Long id = search(seed(), null, 1).getItems().get(0).getId();
        // The transformer keeps the data in logged order s, n, t. Timestamps are compared through
        // getTime.
        Event e = new EventTransformer().transform(em.find(EventEntity.class, id));
        assertEquals(List.of(id, "logout", "app"), List.of(e.getId(), e.getName(), e.getApplicationName()));
        EventData[] data = e.getEventDataArray();
        assertEquals(List.of("s", "n", "t"), Arrays.stream(data).map(EventData::getName).collect(toList()));
        assertEquals(List.of(STRING, NUMBER, TIMESTAMP),
                Arrays.stream(data).map(EventData::getEventDataType).collect(toList()));
        assertEquals("cherry", data[0].getTextValue());
        assertEquals(3.0, data[1].getNumberValue());
        assertEquals(day(3).getTime(), data[2].getTimestampValue().getTime());
    }

    /**
     * Logs three events (login, login, logout), each with the fields s, n and t of rising values.
     */
    private Long seed() throws Exception {
        svc.createApplication("app");
        for (int i = 0; i < 3; i++) {
            svc.logEvent(new Event(null, i < 2 ? "login" : "logout", "app", null, new EventData[] {
                new EventData("s", true, WORDS[i]), new EventData("n", i + 1.0),
                new EventData("t", day(i + 1))}));
            // The pause gives each event a distinct save time, so newest-first ordering is fixed.
            Thread.sleep(2);
        }
        return svc.findAppByName("app").getId();
    }

    private Page<EventUi> search(Long app, List<DataFilter> filters, int max) {
        // Requests field s only, with no type or time bounds and no locale.
        return svc.getResult(new Long[] {app}, null, List.of("s"), filters, null, null, new Range(0, max),
                null);
    }

    private static List<String> words(Page<EventUi> page) {
        return page.getItems().stream().map(e -> e.getEventData().get("s").getTextValue()).collect(toList());
    }

    private static Event event(String app, String type) {
        return new Event(null, type, app, null, new EventData[0]);
    }

    private static Calendar day(int day) {
        // Midnight at the start of the given day of one fixed month, in the default time zone.
        return new GregorianCalendar(2020, Calendar.JANUARY, day);
    }

    private static void register(String name, LoggingServiceFactory factory) {
        // The registration property name is what a setting's filter of the form (name=...)
        // matches.
        ServiceLocatorUtil.registerService(LoggingServiceFactory.class, factory, Map.of("name", name));
    }
}
