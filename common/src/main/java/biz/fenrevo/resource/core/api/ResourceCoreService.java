package biz.fenrevo.resource.core.api;

import biz.fenrevo.resource.entity.ResourceEntity;

public interface ResourceCoreService {

    /**
     * Persists and returns a new resource of the given type name.
     */
    ResourceEntity createResourceEntity(String typeName);

    /**
     * The resource with this id, or null when there is none.
     */
    ResourceEntity getResourceEntityById(Long resourceId);
}
