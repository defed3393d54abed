/*
 * Iolet side of the iolet-request demo. The weblet side issues the request naming
 * PrintSessionAttributes. The iolet reads the session attribute named by the requestParamKey
 * parameter and stores that Integer plus one. It also adds a fixed attribute, anotherNewAttr. It
 * returns the request value joined with the counter as read, and attaches HTML tables of the
 * session attributes from before and after under paramSessionAttributes.
 */
package de.elvotec.samples;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.api.app.io.IoletResponseFactory;
import de.elvotec.api.app.iolet.IoletAdapter;
import de.elvotec.api.common.session.CoaSession;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.log.Console;

import java.util.Enumeration;

@SuppressWarnings("unchecked")
@RevisionInfo(revision = "$Revision: 1.8 $", name = "$Name: 11.0.0.329_201201102318 $")
/**
 * Demo for using IoletRequests.
 * Side of the Iolet:
 * This iolet looks like any other iolet; it doesn't matter how the request is issued.
 *
 */

public class DemoIoletRequest_IoletSide extends IoletAdapter
{
	
/**
 * Shared with the weblet side, which sets this parameter to the name of the session attribute to
 * increment.
 */
public static final String  REQUEST_PARAM_KEY = "requestParamKey"; 
public static final String  RESPONSE_PARAM_KEY ="paramSessionAttributes";

public DemoIoletRequest_IoletSide()
{
   super();
}
	
public IoletResponse doPrintSessionAttributes(CoaSession session, IoletRequest request)
{	
	final String comment = (String)request.getValue(); 	
	StringBuffer sessionAttrReport = new StringBuffer();
	sessionAttrReport.append("<BR><H2>Attributes of the CoaSession (IoletSide / before):</H2>\n");
	createAttrReportTable(session, sessionAttrReport);
	
	final String key = (String)request.getParameter(REQUEST_PARAM_KEY);
	
	// Precondition: the attribute already holds an Integer; the weblet side sets it to 1 when it
	// is absent or of another type.
	Integer counter = (Integer)session.getAttribute(key);
	
	session.setAttribute(key, counter.intValue() + 1);
	session.setAttribute("anotherNewAttr", "added within the Iolet");
	Console.out.println("\ndone within the Iolet ==> ");
	Console.out.println("comment:" + comment + "\nnew value of "+ key + ":" + counter);
	sessionAttrReport.append("<BR><H2>Attributes of the CoaSession (IoletSide / after):</H2>\n");
	createAttrReportTable(session, sessionAttrReport);
	
	// Uses the value read before the increment. With attribute 1 and comment
	// "communication-Counter", the result is "communication-Counter:1" while the session now holds
	// 2.
	final String result = comment+":"+counter.toString();
	
	IoletResponse response = IoletResponseFactory.getIoletResponse(result);
	response.setParameter(RESPONSE_PARAM_KEY, sessionAttrReport.toString());
	return response;
}

private void createAttrReportTable(CoaSession session, StringBuffer sb){
	sb.append("<TABLE BORDER=\"2\">\n");
	sb.append("<TH>Key</TH><TH>Value</TH>\n");
	Enumeration keys = session.getAttributeKeysEnumeration();
	while(keys.hasMoreElements()) {
		final String attrkey = (String)keys.nextElement();
		Object attr = session.getAttribute(attrkey);
		// Each cell shows class name and text, e.g. "java.lang.Integer:2".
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
