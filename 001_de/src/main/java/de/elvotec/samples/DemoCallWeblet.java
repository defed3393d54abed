package de.elvotec.samples;

import de.elvotec.api.common.session.CoaSession;
import de.elvotec.api.web.io.WebletRequest;
import de.elvotec.api.web.io.WebletResponse;
import de.elvotec.api.web.weblet.WebletAdapter;
import de.elvotec.common.revision.RevisionInfo;

import java.util.Enumeration;
import java.util.Hashtable;

@SuppressWarnings("unchecked")
@RevisionInfo(revision = "$Revision: 1.7 $", name = "$Name: 11.0.0.329_201201102318 $")
/**
 * Weblet that makes an interweblet call.
 *
 * The called weblet is given by the alias parameter and either the three request parameters
 * prj, xsl and xml or a single one (remainder) that combines them.
 */

public final class DemoCallWeblet extends WebletAdapter
{

	@Override
	public final void handleRequest(CoaSession session, WebletRequest request,
			WebletResponse response) throws Exception
	{
		final String alias = request.getParameter("alias");
		final String project = request.getParameter("prj");
		final String styleSheet = request.getParameter("xsl");
		final String content = request.getParameter("xml");
		final String remainder = request.getParameter("remainder");
		if (remainder == null)
		{
			// Without remainder the target path is prj/xsl/xml joined by slashes, e.g. "p/s/c". A
			// missing part shows up as the text "null". The fixed query repeats foo to demonstrate
			// multi-valued parameters.
			callWeblet(session, request, response, alias, project + "/" + styleSheet + "/" + content, "foo=bar&foo=bar2&foo=bar3&test=ok");
		} else
		{
			Hashtable requestParams = new Hashtable();
			Enumeration names = request.getParameterNames();
			while (names.hasMoreElements())
			{
				String paramName = (String) names.nextElement();
				String[] values = request.getParameterValues(paramName);
				// Every incoming parameter is passed on as a String[], even when it has a single
				// value.
				requestParams.put(paramName, values);
			}
			// also set a new param here.
			requestParams.put("test", "ok");
			// "test" was put as a plain String, replacing any incoming "test" array.
			callWeblet(session, request, response, alias, remainder, requestParams);
		}
	}
}
