/*
 * Serves files packed under /META-INF/resources on the class path directly from the filter, with
 * the content type chosen from the file name. For two of the Mime type categories, the file is
 * read as UTF-8 text and the placeholders {host}, {port}, {rdeprefix} and {contextRoot} are
 * replaced before sending; other files are copied as they are. Requests for paths with no such
 * resource, and non-HTTP requests, go down the chain. init must run before doFilter, because it
 * fetches the helper that supplies the monitored response stream.
 */
package de.elvotec.servlet.filter;

import com.weldero.deliveryserver.dshelper.api.DSHelperProvider;
import com.weldero.deliveryserver.util.DSIOMonitorUtils;
import com.weldero.deliveryserver.util.DSIOServletMonitorHelper;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.IOMonitorService;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.server.ServerInfo;
import de.elvotec.idea.util.Mime;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;

/**
 * This filter delivers static, i. e. non-project files from the rest-api jar.
 */
@RevisionInfo(revision = "$Revision: 67672 $", name = "$Name: 16.0.0.687_201612052302 $")
public class StaticRestResourcesFilter implements Filter {

	/** servlet tracing helper */
	private DSIOServletMonitorHelper servletMonitorHelper;

	@Override
	public void init(final FilterConfig filterConfig) throws ServletException {
		this.servletMonitorHelper = DSHelperProvider.get(DSIOServletMonitorHelper.class);
	}

	@Override
	public void destroy() {

	}

	@Override
	public void doFilter(final ServletRequest req, final ServletResponse res, final FilterChain chain)
			throws IOException, ServletException {
		boolean endrequest = false;
		if (req instanceof HttpServletRequest) {
			HttpServletRequest httprequest = (HttpServletRequest) req;
			Mime mime = Mime.getInstance();

			// This context path comes from the servlet context rather than the request; its length
			// is cut off the URI to get the resource path.
			String contextPath = req.getServletContext().getContextPath();
			String resourcePath = httprequest.getRequestURI().substring(contextPath.length());

			// Names the Mime class cannot resolve are sent as application/octet-stream.
			String contentType = mime.resolveFilename(resourcePath, "application/octet-stream");
			short cisType = mime.getCisTypeFromMimeType(contentType);

			res.setContentType(contentType);

			InputStream readInputStream = null;
			try (InputStream resourceAsStream = this.getClass().getResourceAsStream("/META-INF/resources" + resourcePath);
				 final InputStream inputStream =
						 DSIOMonitorUtils.decorate(resourceAsStream, IOMonitorService.StreamType.FILE);) {
				// With no resource under that path, the request is passed on here and the method
				// returns, so the chain is not called a second time below.
				if (inputStream == null) {
					chain.doFilter(req, res);
					return;
				}
				readInputStream = inputStream;
				// text types whose placeholders get replaced
				if ((cisType == 7) || (cisType == 4)) {
					// The whole file is read into memory so its placeholders can be replaced.
					final String content = IOUtils.toString(inputStream, "UTF-8");
					// The container initialises the filters before MasterServlet starts the services.
					ServerInfo serverInfo = Startup.getDiscoverSingleton().get(ServerInfo.class);

					final String replaced =
							content.replace("{host}", req.getServerName())
							.replace("{port}", Integer.toString(req.getServerPort()))
							.replace("{rdeprefix}", serverInfo.getRdeAbsolutePrefix())
							.replace("{contextRoot}", serverInfo.getContextRoot());

					// The replaced text is encoded again as UTF-8 and served from memory instead
					// of the original stream.
					readInputStream =
							DSIOMonitorUtils.decorate(
									new ByteArrayInputStream(replaced.getBytes("UTF-8")),
									IOMonitorService.StreamType.MEMORY);
				}

				try (final BufferedInputStream input = new BufferedInputStream(readInputStream);
					 final OutputStream out = this.servletMonitorHelper.getOutputStream(res);) {
					IOUtils.copy(input, out);
					out.flush();
					// Only a completed copy marks the request as done; an exception from the copy
					// propagates instead of falling back to the chain.
					endrequest = true;
				}
			} finally {
				if (readInputStream != null) {
					readInputStream.close();
				}
			}
		}
		// The chain therefore runs here only for requests that are not HTTP requests.
		if (!endrequest) {
			chain.doFilter(req, res);
		}
	}

}
