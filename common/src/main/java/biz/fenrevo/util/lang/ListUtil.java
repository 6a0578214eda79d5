package biz.fenrevo.util.lang;

import java.util.List;

public final class ListUtil {

    /**
     * Null for an empty list, the element for a list of one, and IllegalStateException for more.
     */
    public static <T> T getSingleElement(final List<T> list) {
        if (list.isEmpty()) {
            return null;
        }
        if (list.size() > 1) {
            throw new IllegalStateException("More than one element: " + list.size());
        }
        return list.get(0);
    }

    private ListUtil() {
    }
}
