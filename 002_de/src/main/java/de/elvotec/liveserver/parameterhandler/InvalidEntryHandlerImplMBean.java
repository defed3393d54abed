/*
 * Declares no members of its own; it only exposes InvalidEntryHandler under the JMX standard-MBean
 * name.
 */
package de.elvotec.liveserver.parameterhandler;

import de.elvotec.common.revision.RevisionInfo;

@RevisionInfo(
        revision = "$Revision: 62785 $",
        name = "$Name: 16.0.0.687_201612052302 $"
)
public interface InvalidEntryHandlerImplMBean extends InvalidEntryHandler
{
}
