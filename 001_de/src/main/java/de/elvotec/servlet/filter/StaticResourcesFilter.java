/*
 * Serves a file of the web application straight from disk when the request URI, minus the context
 * path, maps to an existing file that StaticFilterUtils grants. Otherwise it hands the request to
 * the next filter. The chain is skipped only after the copy loop ends.
 */
package de.elvotec.servlet.filter;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.util.Mime;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;

@RevisionInfo(name="$Name: 11.0.0.329_201201102318 $", revision = "$Revision: 1.10 $")
public class StaticResourcesFilter implements Filter {


	/**
	 * default constructor
	 */
	public StaticResourcesFilter() {
		super();
	}


	/**
	 * @param request the servlet request
	 * @param response the servlet response
	 * @param chain the filter chain to perform further calls
	 * @throws IOException
	 * @throws ServletException
	 */
	public void doFilter(final ServletRequest request, final ServletResponse response, final FilterChain chain)
	    throws IOException, ServletException {
		boolean endrequest = false;
		if (request instanceof HttpServletRequest) {
			HttpServletRequest httprequest = (HttpServletRequest) request;
			String contextPath = httprequest.getContextPath();

			String realpath = null;
			// The context path is cut off because getRealPath takes a path inside the application;
			// for context /app and URI /app/css/site.css it receives /css/site.css.
			if ((contextPath != null) && (contextPath.length() > 0)) {
				realpath = httprequest.getSession().getServletContext()
				    .getRealPath(httprequest.getRequestURI().substring(contextPath.length()));
			} else {
				realpath = httprequest.getSession().getServletContext().getRealPath(httprequest.getRequestURI());
			}


			File file = new File(realpath);

			// A denied path, for example one whose canonical form leaves the application root or
			// lies under WEB-INF, is not served and falls through to the chain.
			if (!StaticFilterUtils.isFileAccessGranted(httprequest, file)) {
				// ignore
			} else if (file.exists() && (!file.isDirectory())) {
				Mime mime = Mime.getInstance();
				// The type is resolved from the full real path, with application/octet-stream
				// given as the fallback argument.
				String contentType = mime.resolveFilename(realpath, "application/octet-stream");
				response.setContentType(contentType);

				FileInputStream fis = null;
				BufferedInputStream input = null;
				try {
					fis = new FileInputStream(file);
					input = new BufferedInputStream(fis);

					OutputStream out = response.getOutputStream();
					byte[] buffer = new byte[4 * 1024];
					// Copies up to 4 KB per read while available() reports bytes; when it reports
					// none or read returns -1, the loop stops and endrequest is set.
					while (true) {
						if (input.available() > 0) {
							int count = input.read(buffer);
							if (count != -1) {
								out.write(buffer, 0, count);
							} else {
								endrequest = true;
								break;
							}
						} else {
							endrequest = true;
							break;
						}
					}
				}
				finally {
					IOUtils.closeQuietly(input);
					IOUtils.closeQuietly(fis);
				}
			}
		}

		// Reached with endrequest still false for non-HTTP requests, denied or missing files, and
		// directories.
		if (!endrequest) {
			chain.doFilter(request, response);
		}
	}


	/**
	 * @param config the filter config
	 * @throws ServletException
	 */
	public void init(final FilterConfig config) throws ServletException {
		// do nothing ...
	}


	/**
	 * @see javax.servlet.Filter#destroy()
	 */
	public void destroy() {
		// do nothing ...
	}
}
