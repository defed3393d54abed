/*
 * Declares the service contract, built on the discovery Service type, that supplies the list of
 * default logger configurations.
 */
package de.elvotec.liveserver.logging;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.logging.model.LoggerConfiguration;
import de.elvotec.util.discovery.Service;

import java.util.List;

@RevisionInfo(revision = "$Revision: 65744 $", name = "$Name: 16.0.0.687_201612052302 $")
public interface LoggingServiceConfigurationService extends Service {

  /**
   * returns default logging configuration
   *
   * @return list of logging configuration
   */
  List<LoggerConfiguration> getDefaultLoggerConfiguration();
}
