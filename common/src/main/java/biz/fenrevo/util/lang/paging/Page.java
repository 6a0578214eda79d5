package biz.fenrevo.util.lang.paging;

import java.io.Serializable;
import java.util.List;

/**
 * The items of one page, the total count of matches, and the index of the page's first item.
 */
public class Page<T> implements Serializable {
    private static final long serialVersionUID = 1L;

    private final List<T> items;

    private final Long count;

    private final Integer firstResult;

    public Page(final List<T> items, final Long count, final Integer firstResult) {
        this.items = items;
        this.count = count;
        this.firstResult = firstResult;
    }

    public List<T> getItems() {
        return items;
    }

    public Long getCount() {
        return count;
    }

    public Integer getFirstResult() {
        return firstResult;
    }
}
