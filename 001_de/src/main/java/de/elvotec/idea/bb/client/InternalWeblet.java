package de.elvotec.idea.bb.client;

import de.elvotec.api.common.session.CoaSession;
import de.elvotec.api.web.io.WebletRequest;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.weblet.support.DSWebletRequest;
import de.elvotec.idea.bb.weblet.support.DSWebletResponse;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.license.InternalLicensedObject;
import de.elvotec.idea.log.Console;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.logging.model.Level;

@RevisionInfo(revision = "$Revision: 68913 $", name = "$Name: 16.0.0.687_201612052302 $")
public abstract class InternalWeblet extends Weblet implements InternalLicensedObject
{

	/*
	 * Logging
	 */
	private static final Logger logger = LoggerFactory.getLogger(LoggerConstants.NOT_SPECIFIED);

	/**
	 * License modules necessary to be able to instantiate this service.
	 * 
	 * @return array of licence-moduls
	 */
	@Override
	public String[] getRequiredLicenseModules()
	{
		// The license module that must be granted before an instance of this weblet can be
		// created.
		return new String[] { "RPWS" };
	}

	/**
	 * Handles the request; this default only reports a license problem.
	 * 
	 * @param session The session of the user invoking this service
	 * @param req The request send by the user
	 * @param resp The response to create
	 * @exception Exception
	 */
	public void handleRequest(WebletSession session, DSWebletRequest req, DSWebletResponse resp) throws Exception
	{
		// The same message goes to both the logger and the console so a license problem is visible
		// in either place.
		logger.info("license-problem with getting InternalWeblet {}", getClass().getName());
		Console.out.println("License-problem with getting InternalWeblet: " + getClass().getName());
	}

	@Override
	public String getPageKey(CoaSession userContext, WebletRequest req) {
		return super.getPageKey(userContext, req);
	}

	@Override
	public Level getLogLevel() {
		return super.getLogLevel();
	}

	@Override
	public void setLogLevel(Level logLevel) {
		super.setLogLevel(logLevel);
	}

	@Override
	public Logger getLogger() {
		return super.getLogger();
	}

	@Override
	public void setLogger(Logger logger) {
		super.setLogger(logger);
	}

	@Override
	public String getLocaleKey(Session userContext, WebletRequest req) {
		return super.getLocaleKey(userContext, req);
	}

	@Override
	public String getLocaleString(Session userContext, WebletRequest req) {
		return super.getLocaleString(userContext, req);
	}

	/**
	 * @param projectId The id of the current project
	 * @param contentName The name of the content
	 * @return String The inline notation or null in case the FastApproach to get this information should not used!
	 */
	public String getUserProfileFastApproachInlineNotation(String projectId, String contentName) {
		return null;
	}

	/**
	 * @param request
	 * @return String The inline notation or null in case the FastApproach to get this information should not used!
	 */
	public String getUserProfileFastApproachInlineNotation(DSWebletRequest request) {
		return null;
	}

	/**
	 * Special setter for the final text of the return message dialog; does nothing here.
	 * 
	 * @param session
	 * @param child
	 * @param returnMessageDialogTextAttrValue
	 */
	public void setReturnMessageDialogKey(WebletSession session, Attribute child, String returnMessageDialogTextAttrValue) {

	}

	/**
	 * Redeclared abstract so every concrete internal weblet has to name its default method.
	 */
	@Override
	public abstract String getDefaultMethodName();

	/**
	 * Null means this weblet declares no actions.
	 */
	@Override
	public Object getWebletActions() {
		return null;
	}
}
