package de.elvotec.servlet.filter;

import de.elvotec.common.revision.RevisionInfo;

import java.io.File;
import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

@RevisionInfo(name="$Name: 11.0.0.329_201201102318 $", revision = "$Revision: 1.2 $")
public class StaticFilterUtils
{

	/**
	 * Checks that the file lies inside the web application but outside WEB-INF.
	 *
	 * @param request the servlet request
	 * @param file the requested file
	 * @return true if the file may be served
	 * @throws IOException
	 */
	public static boolean isFileAccessGranted(HttpServletRequest request, File file) throws IOException
	{
		boolean result = false;
		
		String webInfAppPath = new File(request.getSession().getServletContext().getRealPath("WEB-INF")).getCanonicalPath();
		String webAppPath = new File(request.getSession().getServletContext().getRealPath("")).getCanonicalPath();
		String canonicalPath = file.getCanonicalPath();
		
		// This is a plain string prefix test, so any path beginning with the WEB-INF path string
		// is refused, including siblings whose names start with "WEB-INF".
		if (canonicalPath.startsWith(webAppPath) && !canonicalPath.startsWith(webInfAppPath))
		{
			result = true;
		}
		
		return result;
	}
}
