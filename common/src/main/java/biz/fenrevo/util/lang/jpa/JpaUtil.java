package biz.fenrevo.util.lang.jpa;

import biz.fenrevo.util.lang.paging.Range;

import javax.persistence.TypedQuery;

public final class JpaUtil {

    /**
     * Sets the range's first result and max results on the query, each where it is not null.
     */
    public static <T> TypedQuery<T> addRange(final TypedQuery<T> query, final Range range) {
        if (range.getFirstResult() != null) {
            query.setFirstResult(range.getFirstResult());
        }
        if (range.getMaxResults() != null) {
            query.setMaxResults(range.getMaxResults());
        }
        return query;
    }

    private JpaUtil() {
    }
}
