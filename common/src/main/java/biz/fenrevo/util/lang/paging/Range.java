package biz.fenrevo.util.lang.paging;

import java.io.Serializable;

/**
 * One page of a query: the index of its first result and the most results it holds.
 */
public class Range implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Integer firstResult;

    private final Integer maxResults;

    public Range(final Integer firstResult, final Integer maxResults) {
        this.firstResult = firstResult;
        this.maxResults = maxResults;
    }

    public Integer getFirstResult() {
        return firstResult;
    }

    public Integer getMaxResults() {
        return maxResults;
    }
}
