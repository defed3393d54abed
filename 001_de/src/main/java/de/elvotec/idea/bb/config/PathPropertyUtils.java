/*
 * Helpers for a round trip through the "ipathprop" weblet. callPathPropWeblet hands the request to
 * that weblet with the action "select path" and passes mode and project, optionally with a default
 * path and name, as query pairs. getSelectedPath later reads the Attribute stored in the session
 * under SESSION_ATTR_PATH and removes it.
 */
package de.elvotec.idea.bb.config;

import de.elvotec.api.web.io.WebletRequest;
import de.elvotec.api.web.io.WebletResponse;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.bb.weblet.support.WebletResponseUtils;
import de.elvotec.idea.bb.weblet.support.WebletSession;

@RevisionInfo(revision = "$Revision: 61735 $",
        name = "$Name: 16.0.0.687_201612052302 $")
public class PathPropertyUtils
{
	/**
	 * Read-once: the value is removed after reading, so a second call returns null. The cast
	 * throws ClassCastException if the stored value is not an Attribute.
	 */
	public static Attribute getSelectedPath( WebletSession session )
	{
		Attribute selectedPath = (Attribute) session.getValue( PathPropertyConstants.SESSION_ATTR_PATH );
		session.removeValue( PathPropertyConstants.SESSION_ATTR_PATH );
		return selectedPath;
	}

	public static void callPathPropWeblet( WebletSession session,
										   WebletRequest req, WebletResponse resp,
			                               String mode, String project ) throws Exception
	{
		// The pairs use the PathPropertyConstants PARAM_* names, so the called weblet must read
		// the same names.
		WebletResponseUtils.callWeblet( session, req, resp,
		                                "ipathprop", "select path",
		                                new String[][]{
			                                {PathPropertyConstants.PARAM_PATH_MODE, mode},
			                                {PathPropertyConstants.PARAM_PROJECT, project},
		                                });
	}

	/**
	 * Same call as the four-parameter variant, with defPath and defName added as two more pairs;
	 * their null handling is left to WebletResponseUtils.callWeblet.
	 */
	public static void callPathPropWeblet( WebletSession session,
										   WebletRequest req, WebletResponse resp,
										   String mode, String project,
										   String defPath, String defName) throws Exception
	{
		WebletResponseUtils.callWeblet( session, req, resp,
		                                "ipathprop", "select path",
		                                new String[][]{
			                                {PathPropertyConstants.PARAM_PATH_MODE, mode},
			                                {PathPropertyConstants.PARAM_PROJECT, project},
			                                {PathPropertyConstants.PARAM_DEF_PATH, defPath},
			                                {PathPropertyConstants.PARAM_DEF_NAME, defName},
		                                });
	}

}
