/*
 * Weblet side of the iolet-request demo. It renders the session id, locale and login, and makes
 * sure sessionAttrToModify holds an Integer. It then executes an iolet request to alias ioletreq,
 * method PrintSessionAttributes, carrying a comment as value and the attribute name as parameter.
 * The page shows the iolet's result and the attribute's updated value. It then lists three
 * attribute tables: the one from before the call, the before-and-after report built by the iolet,
 * and the one from after. The page is assembled in memory and written once with status 200.
 */
package de.elvotec.samples;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.app.io.IoletRequestFactory;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.api.common.session.CoaSession;
import de.elvotec.api.web.io.WebletRequest;
import de.elvotec.api.web.io.WebletResponse;
import de.elvotec.api.web.weblet.WebletAdapter;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.locale.LocaleHelper;

import java.util.Enumeration;

@SuppressWarnings("unchecked")
@RevisionInfo(revision = "$Revision: 1.13 $", name = "$Name: 11.0.0.329_201201102318 $")
/**
 * Demo for using IoletRequests.
 * Side of the Weblet:
 * This weblet is just an example how to execute an IoletRequest.
 *
 */

public final class DemoIoletRequest_WebletSide extends WebletAdapter
{
private static final String  SESSION_ATTRIBUTE = "sessionAttrToModify";	
private static final String  IOLETALIAS = "ioletreq";

@Override
public final void handleRequest(CoaSession session, WebletRequest request, WebletResponse response)
  throws Exception
{
	StringBuffer sessionAttrReport = new StringBuffer();
	StringBuffer sb = new StringBuffer("<HTML>\n<BODY>\n");
	sb.append("<H1>").append(getClass().getName()).append("</H1>\n");
	sb.append("Session-ID:");
	sb.append(session.getId());
	sb.append("<BR>\n");
	sb.append("Session-Locale:");
	sb.append(LocaleHelper.getInstance().toString(session.getLocale()));
	sb.append("<BR>\n");
	sb.append("Session-Login (if given):");
	sb.append(session.getLogin());
	sb.append("<BR>\n");
		
	Object priorValue = session.getAttribute(SESSION_ATTRIBUTE);
	// The instanceof test alone would also reject null. Any non-Integer prior value is replaced
	// with 1, so the iolet side's Integer cast holds.
	if (priorValue == null ||  !(priorValue instanceof Integer)) {
		session.setAttribute(SESSION_ATTRIBUTE, 1);
	}
	
	sessionAttrReport.append("<BR><HR><BR><H2>Attributes of the CoaSession (WebletSide / initially):</H2>\n");
	createAttrReportTable(session, sessionAttrReport);
	
	final String aComment = "communication-Counter";
	IoletRequest ioletRequest = IoletRequestFactory.getIoletRequest(IOLETALIAS, "PrintSessionAttributes",aComment);
	// The iolet reads this parameter to learn which session attribute to increment.
	ioletRequest.setParameter(DemoIoletRequest_IoletSide.REQUEST_PARAM_KEY, SESSION_ATTRIBUTE);	
	
	// Runs against the same session object, so attributes the iolet changes or adds show up here
	// afterwards.
	IoletResponse ioletResponse = session.executeIoletRequest(ioletRequest);
	if (ioletResponse.hasValue()) {
	   sb.append("<H2> Result of the IoletRequest: </H2>");			
	   sb.append(ioletResponse.getValue().toString());
	}
	else{
	   sb.append("<H2> something went wrong!! </H2>");	
	}
	sb.append("<H2> Updated Session-Attribute: </H2>");
	// Shows the value after the iolet's increment, e.g. 2 on a first call that started at 1.
	sb.append("sessionAttrToModify=" + session.getAttribute(SESSION_ATTRIBUTE).toString());
	
	// The Object cast selects append(Object), which writes String.valueOf of the iolet's report,
	// so a missing report prints as "null".
	sessionAttrReport.append((Object)ioletResponse.getParameter(DemoIoletRequest_IoletSide.RESPONSE_PARAM_KEY));
	sessionAttrReport.append("<BR><H2>Attributes of the CoaSession (WebletSide / after):</H2>\n");
	createAttrReportTable(session, sessionAttrReport);
	// Appended after the result section, so all attribute tables appear at the bottom of the page.
	sb.append(sessionAttrReport);
	
	sb.append("</BODY>\n</HTML>\n");
	response.getHttpServletResponse().setStatus(200);
	response.printString(sb.toString(), false, "text/html");
}


private void createAttrReportTable(CoaSession session, StringBuffer sb){
	sb.append("<TABLE BORDER=\"2\">\n");
	sb.append("<TH>Key</TH><TH>Value</TH>\n");
	Enumeration keys = session.getAttributeKeysEnumeration();
	while(keys.hasMoreElements()) {
		final String attrkey = (String)keys.nextElement();
		Object attr = session.getAttribute(attrkey);
		final String value = attr.getClass().getName() + ":" +attr.toString();
		
		sb.append("<TR><TD>");
		sb.append(attrkey);
		sb.append("</TD>");
		sb.append("<TD>");
		sb.append(value);
		sb.append("</TD></TR>\n");					
	}
	sb.append("</TABLE>\n");
}
}
