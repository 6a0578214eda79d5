/*
 * Takes one audit event for logging and may fail with EventLoggingException.
 */
package biz.fenrevo.audit.api;

import biz.fenrevo.audit.api.dto.Event;

public interface LoggingService {

    void logEvent(Event event) throws EventLoggingException;
}
