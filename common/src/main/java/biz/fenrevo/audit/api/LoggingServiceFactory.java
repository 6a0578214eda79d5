package biz.fenrevo.audit.api;

import java.util.Properties;

/**
 * Creates the external logging service that a setting's properties describe. The caller
 * registers factories with ServiceLocatorUtil.
 */
public interface LoggingServiceFactory {

    LoggingService createService(Properties properties);
}
