package biz.fenrevo.localization.integration;

import java.util.Locale;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Expression;
import javax.persistence.criteria.Path;

public final class LocalizationQueryUtil {

    /**
     * The display name of the key in the locale: its localized value, else the key itself.
     */
    public static Expression<String> getDisplayName(final CriteriaBuilder cb, final CriteriaQuery<?> cq,
            final Path<String> key, final Locale locale) {
        return biz.fenrevo.localization.core.util.LocalizationQueryUtil.getLocalizedValue(cb, cq, key, locale);
    }

    private LocalizationQueryUtil() {
    }
}
