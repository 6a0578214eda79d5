package biz.fenrevo.audit.entity;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Lob;

/**
 * Forwards the events whose application and event type names match the regular expressions to the
 * logging service factories that the LDAP service filter selects, created with the properties (the
 * text of a java.util.Properties file). A failure of an optional setting is skipped.
 */
@Entity
public class ExternalLoggingSettingEntity {

    @Id
    @GeneratedValue
    private Long externalLoggingSettingId;

    private String applicationFilter;

    private String eventTypeFilter;

    private String serviceFilter;

    private Boolean optional;

    @Lob
    private String properties;

    protected ExternalLoggingSettingEntity() {
    }

    public ExternalLoggingSettingEntity(final String applicationFilter, final String eventTypeFilter,
            final String serviceFilter, final Boolean optional, final String properties) {
        this.applicationFilter = applicationFilter;
        this.eventTypeFilter = eventTypeFilter;
        this.serviceFilter = serviceFilter;
        this.optional = optional;
        this.properties = properties;
    }

    public String getApplicationFilter() {
        return applicationFilter;
    }

    public String getEventTypeFilter() {
        return eventTypeFilter;
    }

    public String getServiceFilter() {
        return serviceFilter;
    }

    public Boolean getOptional() {
        return optional;
    }

    public String getProperties() {
        return properties;
    }
}
