/*
 * Builds an event from a stored event entity, reading the type and application names through its
 * event type and converting each attached data entity field by field.
 */
package biz.fenrevo.audit.core.transform;

import biz.fenrevo.audit.api.dto.Event;
import biz.fenrevo.audit.api.dto.EventData;
import biz.fenrevo.audit.entity.EventDataEntity;
import biz.fenrevo.audit.entity.EventEntity;

public class EventTransformer {
  public Event transform(EventEntity ee) {
    // The data array is passed as null here and set after the loop.
    Event e = new Event(
        ee.getEventId(), ee.getEventType().getName(),
        ee.getEventType().getApplication().getUniqueName(), ee
            .getSaveTimeStamp().getTime(), null);
    // An event with no data gets an empty array, not null.
    EventData[] eds = new EventData[ee.getEventDataCollection().size()];
    int i = 0;
    for (EventDataEntity ede : ee.getEventDataCollection()) {
      EventData ed = new EventData();
      ed.setBinaryValue(ede.getBinaryValue());
      ed.setEventDataType(ede.getEventDataType());
      ed.setName(ede.getName());
      ed.setNumberValue(ede.getNumberValue());
      ed.setTextValue(ede.getStringValue());
      ed.setTimestampValue(ede.getTimeStampValue());
      eds[i++] = ed;
    }
    e.setEventDataArray(eds);
    return e;
  }
}
