/*
 * Declares the read-only counters and the cache-clearing operation that ClientInfoService exposes
 * for management; seven getters carry @PublicElement, while the authentication, request-time and
 * security-hint getters and clearCaches do not.
 */
package de.elvotec.idea.bb.client;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.util.discovery.PublicElement;

@RevisionInfo(revision = "$Revision: 65570 $", name = "$Name: 16.0.0.687_201612052302 $")
public interface ClientInfoServiceMBean {

    @PublicElement
    long getOpenRequests();

    @PublicElement
    long getTotalRequests();

    @PublicElement
    long getOpenExecutes();

    @PublicElement
    long getTotalExecutes();

    @PublicElement
    long getTotalNewTransactions();

    @PublicElement
    long getTotalClosedTransactions();

    @PublicElement
    long getTotalXmapsSended();

    long getTotalAuthentications();

    long getTotalAuthenticationFaileds();

    long getTotalRequestTime();

    long getTotalSecurityHints();

    void clearCaches();
}
