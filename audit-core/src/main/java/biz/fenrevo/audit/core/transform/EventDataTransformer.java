/*
 * Copies each field of a stored event data entity onto a new event data object, with the entity's
 * string value becoming the text value; nothing is checked or converted.
 */
package biz.fenrevo.audit.core.transform;

import biz.fenrevo.audit.api.dto.EventData;
import biz.fenrevo.audit.entity.EventDataEntity;

public class EventDataTransformer {
  public EventData transform(EventDataEntity ede) {
    EventData ed = new EventData();
    ed.setBinaryValue(ede.getBinaryValue());
    ed.setEventDataType(ede.getEventDataType());
    ed.setName(ede.getName());
    ed.setNumberValue(ede.getNumberValue());
    ed.setTextValue(ede.getStringValue());
    ed.setTimestampValue(ede.getTimeStampValue());
    return ed;
  }
}
