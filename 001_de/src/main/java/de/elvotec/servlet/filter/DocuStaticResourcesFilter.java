/*
 * Serves files of the web application from disk for HTTP requests, or else passes the request down
 * the filter chain. The request URI, minus the context path, is mapped to a real path and checked
 * with StaticFilterUtils; a missing file is retried with the third path segment set to "en". A
 * file is written only when it is granted, exists and is not a directory, and either hide_rde is
 * set or the "en" fallback was taken. The chain is skipped only after the file has been copied.
 */
package de.elvotec.servlet.filter;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.util.Mime;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.StringTokenizer;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;

/**
 * Servlet filter to provide static resources.
 */
@RevisionInfo(name="$Name: 11.0.0.329_201201102318 $", revision = "$Revision: 1.5 $")
public class DocuStaticResourcesFilter implements Filter
{

	/**
	 * If set, existing files are served directly instead of being passed down the chain.
	 */
	private boolean hideRde = false;


	/**
	 * default constructor
	 */
	public DocuStaticResourcesFilter()
	{
		super();
	}
	

	/**
	 * @param request the servlet request
	 * @param response the servlet response
	 * @param chain the filter chain to perform further calls
	 * @throws IOException
	 * @throws ServletException
	 */
	public void doFilter(final ServletRequest request, final ServletResponse response, final FilterChain chain) throws IOException,
		ServletException
	{
		boolean endrequest = false;
		if (request instanceof HttpServletRequest)
		{
			HttpServletRequest httprequest = (HttpServletRequest)request;
			String contextPath = httprequest.getContextPath();
			String path = httprequest.getRequestURI();

			// Starts from the init flag, so without hide_rde an existing file at the requested
			// path still goes down the chain; only the fallback below can switch serving on.
			boolean doFillResponse = hideRde;

			if ( (contextPath != null) && (contextPath.length() > 0) )
			{
				path = path.substring(contextPath.length());
			}

			File file = new File(httprequest.getSession().getServletContext().getRealPath(path));
			
			if (StaticFilterUtils.isFileAccessGranted(httprequest, file))
			{
				if (!file.exists())
				{
					// Fall back to the English variant by replacing the third path segment with "en".
					StringBuilder builder = new StringBuilder();
					// For /docu/manual/de/index.html the tokens are docu, manual, de and
					// index.html, and pos 2 is replaced, giving /docu/manual/en/index.html. A path
					// with fewer than three segments comes out unchanged apart from a dropped
					// trailing slash.
					int pos = 0;
					StringTokenizer stringTokenizer = new StringTokenizer(path, "/");
					while (stringTokenizer.hasMoreTokens())
					{
						String token = stringTokenizer.nextToken();
						if (pos == 2)
						{
							builder.append("/en");
						}
						else
						{
							builder.append('/').append(token);
						}
						pos++;
					}

					file = new File(httprequest.getSession().getServletContext().getRealPath(builder.toString()));
					// Overrides the hideRde start value, so a granted fallback file is served even
					// when hide_rde is false.
					doFillResponse = StaticFilterUtils.isFileAccessGranted(httprequest, file);
				}

				if (doFillResponse && file.exists() && (!file.isDirectory()))
				{
					Mime mime = Mime.getInstance();
					String contentType = mime.resolveFilename(file.getName(), "application/octet-stream");
					response.setContentType(contentType);

			    FileInputStream fis = null;
	        BufferedInputStream input = null;
					try
					{
						fis = new FileInputStream(file);
	          input = new BufferedInputStream(fis);

	          OutputStream out = response.getOutputStream();
	          byte[] buffer = new byte[4 * 1024];
	          // The loop stops on the first pass where available() reports no bytes or read
	          // returns -1, and endrequest is set only there. An exception while opening or
	          // reading propagates after the finally block closes the streams.
	          while (true)
	          {
	            if (input.available() > 0)
	            {
	            	int count = input.read(buffer);
	            	if (count != -1)
	            	{
	            		out.write(buffer, 0, count);
	            	}
	            	else
	            	{
	            		endrequest = true;
	            		break;
	            	}
	            }
	            else
	            {
	            	endrequest = true;
	            	break;
	            }
	          }
					}
					finally
					{
						IOUtils.closeQuietly(input);
						IOUtils.closeQuietly(fis);
					}
				}
			}
		}
		
		
		if (!endrequest)
		{
			chain.doFilter(request, response);
		}
	}


	/**
	 * @param config the filter config
	 * @throws ServletException
	 */
	public void init(final FilterConfig config) throws ServletException
	{
		// Boolean.valueOf yields true only for "true" in any letter case; a missing parameter
		// gives false.
		hideRde = Boolean.valueOf(config.getInitParameter("hide_rde"));
	}


	/**
	 * @see javax.servlet.Filter#destroy()
	 */
	public void destroy()
	{
		// do nothing ...
	}
}
