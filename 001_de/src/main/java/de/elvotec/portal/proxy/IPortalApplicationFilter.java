/*
 * Contract for filters that rewrite the fetched content of a proxied portal application before it
 * is passed on.
 */
package de.elvotec.portal.proxy;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.weblet.support.WebletRequestContext;
import de.elvotec.idea.util.RdeURL;
import de.elvotec.portal.PortalConstants;
import de.elvotec.portal.app.IPortalApplicationInstance;
import de.elvotec.portal.app.RequestChecker;

/**
 Filter applied to the response content of a portal application.
 */

@RevisionInfo(
        revision = "$Revision: 61735 $",
        name     = "$Name: 16.0.0.687_201612052302 $")
public interface IPortalApplicationFilter
extends PortalConstants {

    /**
     * Returns the text collected while the last response was filtered; in BasicFilter this is what
     * print and println wrote since reset.
     */
    public String getReport();

    public String filterResponseString(	RdeURL 					urlObjekt,
                                        Session 				hsess 	, 	WebletRequestContext ctx,
                                        IPortalApplicationInstance 	appInst,
                                        String 					sval	,	String contentType,
                                        RequestChecker			checker );
}
