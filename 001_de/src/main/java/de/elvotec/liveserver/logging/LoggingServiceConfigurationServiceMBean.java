package de.elvotec.liveserver.logging;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.util.discovery.PublicElement;

/**
 * Management view exposing how many messages of each severity have been logged, from fatal down to
 * warning.
 */
@RevisionInfo(revision = "$Revision: 65570 $", name = "$Name: 16.0.0.687_201612052302 $")
public interface LoggingServiceConfigurationServiceMBean {
  /**
   * returns number of logged fatal messages
   *
   * @return number of messages
   */
  @PublicElement
  public long getFatalCount();

  /**
   * returns number of logged critical messages
   *
   * @return number of messages
   */
  @PublicElement
  public long getCriticalCount();

  /**
   * returns number of logged error messages
   *
   * @return number of messages
   */
  @PublicElement
  public long getErrorCount();

  /**
   * returns number of logged warning messages
   *
   * @return number of messages
   */
  @PublicElement
  public long getWarnCount();
}
