/*
 * Wraps an event type entity's id and name in a new event type object.
 */
package biz.fenrevo.audit.core.transform;

import biz.fenrevo.audit.api.dto.EventType;
import biz.fenrevo.audit.entity.EventTypeEntity;

public class EventTypeTransformer {

  public EventType transform(EventTypeEntity ete) {
    return new EventType(ete.getEventTypeId(), ete.getName());
  }

}
