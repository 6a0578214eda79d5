package biz.fenrevo.audit.core.transform;

import biz.fenrevo.audit.api.dto.Application;
import biz.fenrevo.audit.entity.ApplicationEntity;

/*
 * This is a Java Class for transforming an application entity to an application
 * class.
 */
public class ApplicationTransformer {

  /**
   * The entity's resource must be non-null, because only its id is copied into the application.
   */
  public Application transform(ApplicationEntity ae) {
    return new Application(ae.getApplicationId(), ae.getUniqueName(), ae
        .getResource().getResourceId());
  }
}
