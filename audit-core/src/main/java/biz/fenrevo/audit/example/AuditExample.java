/*
 * Runs the audit service end to end on one entity manager. It wires the resource and audit
 * services and registers a logging service factory that prints what it receives. Then, in one
 * transaction, it stores a forwarding setting, an application and four events. Forwarding happens
 * inside logEvent, so the printer's lines appear while the events are logged, before commit.
 * Afterwards it searches with a number filter, lists the fields with their types and reads the
 * first match back.
 */
package biz.fenrevo.audit.example;

import biz.fenrevo.audit.api.LoggingServiceFactory;
import biz.fenrevo.audit.api.dto.DataFilter;
import biz.fenrevo.audit.api.dto.Event;
import biz.fenrevo.audit.api.dto.EventData;
import biz.fenrevo.audit.api.dto.EventDataType;
import biz.fenrevo.audit.api.dto.EventUi;
import biz.fenrevo.audit.api.dto.FieldWithType;
import biz.fenrevo.audit.core.AuditServiceImpl;
import biz.fenrevo.audit.entity.ExternalLoggingSettingEntity;
import biz.fenrevo.resource.core.ResourceCoreServiceImpl;
import biz.fenrevo.util.lang.paging.Page;
import biz.fenrevo.util.lang.paging.Range;
import biz.fenrevo.util.service.core.ServiceLocatorUtil;

import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

/**
 * A short run of the audit service on the in-memory H2 database: it logs a few events, forwards
 * the logins to a logging service of its own, and prints a search page and one event read back.
 */
public final class AuditExample {

    // Keeps Hibernate's start-up messages out of the printout.
    private static final Logger HIBERNATE = Logger.getLogger("org.hibernate");

    public static void main(final String[] args) throws Exception {
        // Set before the factory is created, so Hibernate's start-up messages are already
        // filtered.
        HIBERNATE.setLevel(Level.WARNING);
        // The system properties are passed as overrides to the persistence unit, so settings such
        // as the JDBC URL can be given with -D.
        EntityManagerFactory emf = Persistence.createEntityManagerFactory("fenrevo", System.getProperties());
        EntityManager em = emf.createEntityManager();
        ResourceCoreServiceImpl resources = new ResourceCoreServiceImpl();
        // Both services share one entity manager, so the resource that createApplication makes
        // joins the same transaction.
        resources.setEm(em);
        AuditServiceImpl audit = new AuditServiceImpl();
        audit.setEm(em);
        audit.setResourceCoreService(resources);

        // The external logging service prints what it receives: the setting's properties and the event.
        LoggingServiceFactory printer = props -> event -> System.out.println("forwarded to "
                + props.getProperty("target") + ": " + event.getName() + " of " + event.getApplicationName()
                + " by " + event.getEventDataArray()[0].getTextValue());
        // The registration property name=printer is what the setting's filter (name=printer)
        // selects.
        ServiceLocatorUtil.registerService(LoggingServiceFactory.class, printer, Map.of("name", "printer"));

        em.getTransaction().begin();
        // The arguments are the application pattern, the event name pattern, the service filter,
        // the optional flag and the properties text. Only login events of shop match, and the
        // printer reads target=console back as the target property.
        em.persist(new ExternalLoggingSettingEntity("^shop$", "^login$", "(name=printer)", false,
                "target=console"));
        audit.createApplication("shop");
        String[] users = {"alice", "bob", "carol", "dave"};
        for (int i = 0; i < users.length; i++) {
            // Even i gives login (alice, carol) and odd i gives order (bob, dave), so two events
            // are forwarded. The amounts are 10, 20, 30 and 40.
            audit.logEvent(new Event(null, i % 2 == 0 ? "login" : "order", "shop", null, new EventData[] {
                new EventData("user", true, users[i]), new EventData("amount", 10.0 * (i + 1)),
                new EventData("at", Calendar.getInstance())}));
        }
        em.getTransaction().commit();

        Long[] apps = {audit.findAppByName("shop").getId()};
        DataFilter filter = new DataFilter();
        filter.setName("amount");
        filter.setEventDataType(EventDataType.NUMBER);
        // Operator 0 keeps values greater than the number, so 20, 30 and 40 pass 15.
        filter.setOperator(0);
        filter.setNumberValue(15.0);
        // Only the listed field user is filled into each result. Range(0, 2) returns at most two
        // of the three matches, while getCount still reports three.
        Page<EventUi> page = audit.getResult(apps, null, List.of("user"), List.of(filter), null, null,
                new Range(0, 2), null);
        System.out.println("search (field user, filter amount > 15): page of " + page.getItems().size()
                + ", total " + page.getCount());
        for (EventUi e : page.getItems()) {
            System.out.println("  event " + e.getId() + ": " + e.getName() + " by "
                    + e.getEventData().get("user").getTextValue());
        }
        for (FieldWithType f : audit.getResultFieldsWithTypes(apps, null)) {
            System.out.println("field " + f.getName() + ": " + f.getType());
        }
        // readEvent fills only the named fields, here user and amount.
        EventUi read = audit.readEvent(page.getItems().get(0).getId(), List.of("user", "amount"));
        System.out.println("read back event " + read.getId() + ": " + read.getName() + " by "
                + read.getEventData().get("user").getTextValue() + ", amount "
                + read.getEventData().get("amount").getNumberValue());
        em.close();
        emf.close();
    }

    private AuditExample() {
    }
}
