/*
 * Creates and finds ResourceEntity rows through an EntityManager. setEm must inject that
 * EntityManager before either method runs.
 */
package biz.fenrevo.resource.core;

import biz.fenrevo.resource.core.api.ResourceCoreService;
import biz.fenrevo.resource.entity.ResourceEntity;

import javax.persistence.EntityManager;

public class ResourceCoreServiceImpl implements ResourceCoreService {

    private EntityManager em;

    @Override
    public ResourceEntity createResourceEntity(final String typeName) {
        ResourceEntity resourceEntity = new ResourceEntity(typeName);
        // The returned instance is managed, so later changes to it in the same persistence context
        // are tracked.
        em.persist(resourceEntity);
        return resourceEntity;
    }

    @Override
    public ResourceEntity getResourceEntityById(final Long resourceId) {
        // find returns null when no row has this id.
        return em.find(ResourceEntity.class, resourceId);
    }

    public void setEm(final EntityManager em) {
        this.em = em;
    }
}
