/*
 * Builds CmsSSOConnector objects from the child attributes of the registry attribute
 * "reddot.idea.cmssso", either all of them or one by name, and checks the seconds-based ticket
 * validity setting. Nothing is cached: each call reads the registry again and creates new
 * connectors whose init has just run, so configuration changes are seen on the next lookup.
 * Connectors whose init returns false are dropped rather than reported.
 */
package com.weldero.deliveryserver.authentication.impl.sso;

import com.weldero.deliveryserver.configuration.api.RegistryUtils;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.message.Message;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class CmsSSOFactory {

    private static Logger userLogger = LoggerFactory.getLogger(LoggerConstants.USER);

    /**
     * This will construct a new list of all connectors
     * that could be initialised.
     * 
     * @return - the newly created connectors
     */
    public static List<CmsSSOConnector> getAllConnectors() {

    	// Stays empty when the registry attribute is missing or has no children, so callers loop
    	// over zero connectors instead of handling null.
    	List <CmsSSOConnector> connectors = new ArrayList <CmsSSOConnector> (); 
        userLogger.trace("Unable to fetch system attributes ");
        Attribute ssoConns = RegistryUtils.getAttribute( "reddot.idea.cmssso" );   
        if (ssoConns != null) {
        	Iterator <Attribute> children = ssoConns.childsIterator();
        	while ( children.hasNext() ) {
        		Attribute conn = children.next();
        		CmsSSOConnector c = new CmsSSOConnector();
        		// Keeps the iterator's order; a child whose init fails is skipped while the
        		// remaining children are still added.
        		if ( c.init(conn) ) {
        			connectors.add( c );
        		}
        	}
        }
        return connectors;
    }

    public static CmsSSOConnector getConnector( String connectorName) {
        userLogger.trace("Unable to fetch system attributes ");
        Attribute ssoConns = RegistryUtils.getAttribute( "reddot.idea.cmssso" );
        if ( ssoConns != null ) {
            // When this lookup yields null, init throws on it internally, catches that and returns
            // false, so the method returns null.
            Attribute conn = BAO.Attribute().getAttributeByNameNoEx ( ssoConns , connectorName ) ;
            CmsSSOConnector c = new CmsSSOConnector();
            if ( c.init(conn) ) {
                return c;
            }
        }
        return null;
    }


    /**
     * Returns a warning message only for an entry named tsValidityDurationSec whose value is below
     * 1 (for example "0") or not an integer (for example "abc"); any other entry name, or a null
     * entry, yields null.
     */
    private static Message validateEntry(final Session session, final Attribute entry) {
        Message ret = null;
        if (entry != null) {
            final String name = entry.getName();
            if ("tsValidityDurationSec".equals(name)) {
                final String value = entry.getValue();
                try {
                    final int v = Integer.parseInt(value);
                    if (v < 1) {
                        final String text = session.getResourceBundle().get("hflCmsSSO-TSDurationInvalid");
                        ret = new Message(2, 2, "CSO001W", text);
                    }
                } catch (final NumberFormatException nfe) {
                    final String text = session.getResourceBundle().get("hflCmsSSO-TSDurationNotANumber");
                    ret = new Message(2, 2, "CSO002W", text);
                }
            }
        }
        return ret;
    }

    
}
