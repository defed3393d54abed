package de.elvotec.api.common.util;

import de.elvotec.api.web.io.WebletRequest;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.weblet.support.DSWebletRequest;

@RevisionInfo(revision="$Revision: 61735 $",name="$Name: 16.0.0.687_201612052302 $")
public class CoaRequestUtil {
	
	/**
	 * Overwrite the query remainder of the request.
	 * @param thinRequest
	 * @param newQueryRemainder
	 */
	public static void setQueryRemainder(WebletRequest thinRequest, String newQueryRemainder) {
		((DSWebletRequest) thinRequest).getRequestData().setQueryRemainder(newQueryRemainder);
	}

}
