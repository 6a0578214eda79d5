/*
 * JPA row that holds the text of one localization key in one locale, written once by its
 * constructor. The unique constraint allows one row per key and locale, which keeps
 * LocalizationQueryUtil's subquery to at most one value.
 */
package biz.fenrevo.localization.entity;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

/**
 * The value of a localization key in one locale (the locale as Locale.toString() gives it).
 */
@Entity
@Table(uniqueConstraints = @UniqueConstraint(columnNames = { "localizationKey", "locale" }))
public class LocalizedStringEntity {

    @Id
    @GeneratedValue
    private Long localizedStringId;

    private String localizationKey;

    private String locale;

    private String localizedValue;

    // No-argument constructor, used only by the JPA provider.
    protected LocalizedStringEntity() {
    }

    public LocalizedStringEntity(final String localizationKey, final String locale, final String localizedValue) {
        this.localizationKey = localizationKey;
        this.locale = locale;
        this.localizedValue = localizedValue;
    }
}
