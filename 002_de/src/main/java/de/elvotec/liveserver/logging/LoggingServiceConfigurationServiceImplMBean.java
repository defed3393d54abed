/*
 * Adds no members; its name follows the JMX standard MBean convention for
 * LoggingServiceConfigurationServiceImpl.
 */
package de.elvotec.liveserver.logging;

import de.elvotec.common.revision.RevisionInfo;

@RevisionInfo(revision = "$Revision: 65746 $", name = "$Name: 16.0.0.687_201612052302 $")
public interface LoggingServiceConfigurationServiceImplMBean extends LoggingServiceConfigurationServiceMBean {
}
