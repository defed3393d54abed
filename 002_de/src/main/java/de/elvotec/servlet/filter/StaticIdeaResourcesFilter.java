/*
 * Serves static resources from the class path under /META-INF/resources for every HTTP request
 * that reaches it, and forwards only non-HTTP requests down the filter chain. A resource that is
 * found gets a content type from its name and an Expires header one month ahead. It is then copied
 * through a monitored input stream to the monitored response stream. A missing resource ends in a
 * 404 error, so HTTP requests never reach the rest of the chain.
 */
package de.elvotec.servlet.filter;

import com.weldero.deliveryserver.dshelper.api.DSHelperProvider;
import com.weldero.deliveryserver.util.DSIOMonitorUtils;
import com.weldero.deliveryserver.util.DSIOServletMonitorHelper;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.IOMonitorService;
import de.elvotec.idea.util.Mime;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.owasp.esapi.ESAPI;

/**
 * servlet filter that serves the static idea resources as defined in the
 * deployment descriptor web.xml
 * 
 */
@RevisionInfo(revision = "$Revision: 68745 $", name = "$Name: 16.0.0.687_201612052302 $")
public class StaticIdeaResourcesFilter implements Filter {

	private DSIOServletMonitorHelper servletMonitorHelper;

	public void init(FilterConfig filterConfig) throws ServletException {
		this.servletMonitorHelper = DSHelperProvider.get(DSIOServletMonitorHelper.class);
	}

	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		
		if (request instanceof HttpServletRequest) {
		    HttpServletRequest httprequest = (HttpServletRequest) request;
			HttpServletResponse httpResponse = (HttpServletResponse) response;
			// For context /app and URI /app/css/site.css this yields /css/site.css, which is
			// looked up as /META-INF/resources/css/site.css.
			String resourcePath = httprequest.getRequestURI().substring(httprequest.getContextPath().length());
			
			// resources are loaded from the class path
			InputStream inputStream = getClass().getResourceAsStream("/META-INF/resources" + resourcePath);


			if (inputStream != null) {
				Mime mime = Mime.getInstance();
	            String contentType = mime.resolveFilename(resourcePath, "application/octet-stream");
	            
				response.setContentType(contentType);
				Calendar inOneMonth = Calendar.getInstance();
				inOneMonth.add(Calendar.MONTH, 1);
				// Lets clients cache the resource for one calendar month from the time of the
				// request.
				httpResponse.setDateHeader("Expires", inOneMonth.getTimeInMillis());

				inputStream = DSIOMonitorUtils.decorate(inputStream, IOMonitorService.StreamType.SOCKET);
				
				// Try-with-resources closes both the input and the response output stream, even
				// when the copy fails.
				try (BufferedInputStream input = new BufferedInputStream(inputStream); OutputStream out = this.servletMonitorHelper.getOutputStream(response)) {
					IOUtils.copy(input, out);
					out.flush();
				}
			} else {
				HttpServletResponse servletResponse = ((HttpServletResponse) response);
				// The path is HTML-encoded because it comes from the request and is echoed into
				// the error page.
				servletResponse.sendError(404, "resource not found:" + ESAPI.encoder().encodeForHTML(resourcePath));
			}
		} else {
			chain.doFilter(request, response);
		}
	}

	public void destroy() {
		// noop
	}

}
