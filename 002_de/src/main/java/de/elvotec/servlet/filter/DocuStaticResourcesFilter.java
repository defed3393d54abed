/*
 * Serves documentation files directly from disk for requests it can resolve, and passes all other
 * requests down the filter chain. The request URI minus the context path is first resolved inside
 * the web application. If that file is missing or StaticFilterUtils refuses it, the same path is
 * resolved under the writable area instead and accepted only when its canonical form lies within
 * that area. A served file gets a content type guessed from its name and is copied to the
 * monitored response stream, and the chain is then skipped. init must run before doFilter, because
 * it supplies the output stream helper.
 */
package de.elvotec.servlet.filter;

import com.weldero.deliveryserver.dshelper.api.DSHelperProvider;
import com.weldero.deliveryserver.util.DSIOMonitorUtils;
import com.weldero.deliveryserver.util.DSIOServletMonitorHelper;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.FileAccessUtils;
import de.elvotec.idea.bb.div.filesystem.FileNames;
import de.elvotec.idea.util.Mime;

import java.io.BufferedInputStream;
import java.io.File;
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
 * servlet filter that serves the static documentation resources as defined in
 * the deployment descriptor web.xml
 * 
 */
@RevisionInfo(revision = "$Revision: 63447 $", name = "$Name: 16.0.0.687_201612052302 $")
public class DocuStaticResourcesFilter implements Filter {

	private DSIOServletMonitorHelper servletMonitorHelper;
	
	public void destroy() {
	}

	public void doFilter(ServletRequest request, ServletResponse response,
	        FilterChain chain) throws IOException, ServletException {
		
		boolean endrequest = false;
		
		if (request instanceof HttpServletRequest) {
            HttpServletRequest httprequest = (HttpServletRequest) request;
			String contextPath = httprequest.getContextPath();
			String path = httprequest.getRequestURI();
			
			// remove the contextPath:
			if(contextPath != null &&
			   contextPath.length() > 0) {
				// For context path /docs and URI /docs/guide/index.html, the path becomes
				// /guide/index.html; an empty context path leaves the URI unchanged.
				path = path.substring(contextPath.length());
			}
			
            File docuFile = new File(httprequest.getSession().getServletContext().getRealPath(path));

            boolean accessible = true;
            if (!docuFile.exists() || !StaticFilterUtils.isFileAccessGranted(httprequest, docuFile)) {
                File writableArea = FileAccessUtils.createFile(FileNames.getWritableArea(), "");
                docuFile = FileAccessUtils.createFile(FileNames.getWritableArea(), path);
                // Canonical paths resolve .. segments, so a path that climbs out of the writable
                // area fails this check and is not served.
                accessible = isInsideFolder(writableArea, docuFile);
			}
			
			if(accessible && docuFile.exists()) {
				Mime mime = Mime.getInstance();
	            // Names with no known type are sent as application/octet-stream.
	            String contentType = mime.resolveFilename(docuFile.getName(), "application/octet-stream");
	            
				response.setContentType(contentType);
				
				BufferedInputStream input = null;
						
				try {
				  InputStream fis = DSIOMonitorUtils.newInputStream( docuFile);
					input = new BufferedInputStream(fis);
					OutputStream out = this.servletMonitorHelper.getOutputStream(response);
					IOUtils.copy(fis, out);
					out.flush();	
					// Set only after the copy succeeds; if the copy throws, the exception
					// propagates and the chain is not called either.
					endrequest = true;
				} finally {
					IOUtils.closeQuietly(input);
				}
			}
		}
		
		if(endrequest == false) {
			chain.doFilter(request, response);
		}
	}

	public void init(FilterConfig config) throws ServletException {
		this.servletMonitorHelper = DSHelperProvider.get(DSIOServletMonitorHelper.class);
	}

	private static boolean isInsideFolder(File folder, File file) throws IOException {
		String folderPath = folder.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		// Appending the separator keeps a sibling such as /data/area2 from matching the folder
		// /data/area.
		String prefix = folderPath.endsWith(File.separator) ? folderPath : folderPath + File.separator;
		return filePath.equals(folderPath) || filePath.startsWith(prefix);
	}

}
