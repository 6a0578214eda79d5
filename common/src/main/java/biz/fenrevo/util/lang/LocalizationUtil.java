package biz.fenrevo.util.lang;

import java.util.Locale;

public final class LocalizationUtil {

    /**
     * The inverse of Locale.toString(): "hu_HU" gives new Locale("hu", "HU"); null gives null.
     */
    public static Locale convertStringToLocale(final String localeString) {
        if (localeString == null) {
            return null;
        }
        String[] parts = localeString.split("_", 3);
        return new Locale(parts[0], parts.length > 1 ? parts[1] : "", parts.length > 2 ? parts[2] : "");
    }

    private LocalizationUtil() {
    }
}
