/*
 * Declares a read-only view of server facts, each getter marked PublicElement: address, alias,
 * HTTP and HTTPS hosts and ports, path prefixes, context root, servlet names, and lock server
 * status and type. No setters are declared, so implementors expose these values only for reading.
 */
package de.elvotec.idea.bb.server;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.DSInetAddress;
import de.elvotec.util.discovery.PublicElement;

@RevisionInfo(revision = "$Revision: 68436 $", name = "$Name: 16.0.0.687_201612052302 $")
public interface ServerInfoImplMBean {

    @PublicElement
    DSInetAddress getServerIpAddress();

    @PublicElement
    String getServerAlias();

    @PublicElement
    String getHttpServer();

    @PublicElement
    String getHttpsServer();

    @PublicElement
    String getRdePrefix();

    @PublicElement
    String getRdeAbsolutePrefix();

    @PublicElement
    String getIdeaAbsolutePrefix();

    @PublicElement
    String getContextRoot();

    @PublicElement
    String getRdeServletMapping();

    @PublicElement
    String getServicesServletName();

    @PublicElement
    String getAbsoluteServicesServletName();

    @PublicElement
    String getHttpPort();

    @PublicElement
    String getHttpsPort();

    /**
     * Status and type are enums nested in ServerInfo.
     */
    @PublicElement
    ServerInfo.LockServerStatus getLockServerStatus();

    @PublicElement
    ServerInfo.LockServerType getLockServerType();
}
