/*
 * Builds a criteria expression that turns a localization key into its text inside the caller's
 * query. A subquery picks the LocalizedStringEntity value for the key and locale, and coalesce
 * falls back to the key itself.
 */
package biz.fenrevo.localization.core.util;

import biz.fenrevo.localization.entity.LocalizedStringEntity;
import biz.fenrevo.localization.entity.LocalizedStringEntity_;

import java.util.Locale;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Expression;
import javax.persistence.criteria.Path;
import javax.persistence.criteria.Root;
import javax.persistence.criteria.Subquery;

public final class LocalizationQueryUtil {

    /**
     * The value stored for the key in the locale, else the key itself.
     */
    public static Expression<String> getLocalizedValue(final CriteriaBuilder cb, final CriteriaQuery<?> cq,
            final Path<String> key, final Locale locale) {
        // Built on the caller's query, so the key path correlates the subquery with each outer
        // row.
        Subquery<String> value = cq.subquery(String.class);
        Root<LocalizedStringEntity> localizedString = value.from(LocalizedStringEntity.class);
        value.select(localizedString.get(LocalizedStringEntity_.localizedValue));
        value.where(cb.equal(localizedString.get(LocalizedStringEntity_.localizationKey), key),
                cb.equal(localizedString.get(LocalizedStringEntity_.locale), String.valueOf(locale)));
        // Example: for key "menu.save" with a hu_HU row "Mentés", the result is "Mentés"; with no
        // row, or a null stored value, it is "menu.save".
        return cb.coalesce(value, key);
    }

    /**
     * Private constructor, so the class holds only static helpers.
     */
    private LocalizationQueryUtil() {
    }
}
