package de.elvotec.idea.bb.cache.ons;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.cache.CacheConstants;
import de.elvotec.xmaps.rendering.drp.DocumentRequestProtocol;

import java.io.Serializable;

/**
 * Value stored in an object net segment entry, carrying its lease time, scope and request
 * protocol; it must be serializable.
 */
@RevisionInfo(name = "$Name: 16.0.0.687_201612052302 $", revision = "$Revision: 61735 $")

public interface ONSEntryValue extends Serializable {

    /**
     * Returns TTL value of the ONS entry. 
     * @return ttl value
     */
    long getLeasingTime();
    
    /**
     * Returns TTL scope of the ONS entry. 
     * @return ttl scope
     */
    CacheConstants.CacheScope getTTlScope();
    
    /**
     * Returns document request protocol of the ONS entry. 
     * @return document request protocol.
     */
    DocumentRequestProtocol getDrp();
}
