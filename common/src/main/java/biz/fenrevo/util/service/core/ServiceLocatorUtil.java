package biz.fenrevo.util.service.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.osgi.framework.Filter;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;

/**
 * Registry of the services that the program hands in, each with the properties that an OSGi LDAP
 * filter can select it by.
 */
public final class ServiceLocatorUtil {

    private static final class Registration {
        private final Class<?> type;

        private final Object service;

        private final Map<String, Object> properties;

        private Registration(final Class<?> type, final Object service, final Map<String, ?> properties) {
            this.type = type;
            this.service = service;
            this.properties = properties == null ? new HashMap<>() : new HashMap<>(properties);
        }
    }

    private static final List<Registration> REGISTRATIONS = new CopyOnWriteArrayList<>();

    /**
     * Registers the service under the type, with the properties that service filters match.
     */
    public static <T> void registerService(final Class<T> type, final T service, final Map<String, ?> properties) {
        REGISTRATIONS.add(new Registration(type, service, properties));
    }

    /**
     * The service registered last under the type, or null when there is none.
     */
    public static <T> T getService(final Class<T> type) {
        T found = null;
        for (Registration registration : REGISTRATIONS) {
            if (registration.type == type) {
                found = type.cast(registration.service);
            }
        }
        return found;
    }

    /**
     * The services registered under the type whose properties match the LDAP filter (all of them
     * for a null filter), in the order of registration.
     */
    public static <T> List<T> getServices(final Class<T> type, final String filter) throws ServiceLocatorException {
        Filter ldapFilter = null;
        if (filter != null) {
            try {
                ldapFilter = FrameworkUtil.createFilter(filter);
            } catch (InvalidSyntaxException e) {
                throw new ServiceLocatorException("Invalid service filter: " + filter, e);
            }
        }
        List<T> services = new ArrayList<>();
        for (Registration registration : REGISTRATIONS) {
            if (registration.type == type && (ldapFilter == null || ldapFilter.matches(registration.properties))) {
                services.add(type.cast(registration.service));
            }
        }
        return services;
    }

    private ServiceLocatorUtil() {
    }
}
