/*
 * Immutable, serializable view of an audit application: its id, unique name and the id of its
 * resource. All three fields are set once in the constructor and only read after that.
 */
package biz.fenrevo.audit.api.dto;

import java.io.Serializable;

public class Application implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Long id;

    private final String uniqueName;

    private final Long resourceId;

    public Application(final Long id, final String uniqueName, final Long resourceId) {
        this.id = id;
        this.uniqueName = uniqueName;
        this.resourceId = resourceId;
    }

    public Long getId() {
        return id;
    }

    public String getUniqueName() {
        return uniqueName;
    }

    public Long getResourceId() {
        return resourceId;
    }
}
