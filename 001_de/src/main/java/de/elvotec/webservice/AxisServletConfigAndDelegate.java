/*
 * Servlet front end that creates the AXIS servlet by class name and forwards each request to it.
 * init builds the delegate and points AXIS at its own engine configuration factory. It then
 * rewrites relative attachment and WSDL paths under WEB-INF, makes sure the attachment directory
 * exists and deletes the files in it. service wraps each call in thread registration, logging and
 * timing, and hands the delegate a response wrapper that allows either the stream or the writer,
 * not both. If the delegate cannot be created, init still completes and requests are accepted, but
 * nothing is forwarded. The nested no-stream response and output stream discard anything written
 * to them.
 */
package de.elvotec.webservice;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.balance.ThreadCenter;
import de.elvotec.idea.balance.ThreadInfo;
import de.elvotec.idea.bb.div.filesystem.FileNames;
import de.elvotec.idea.locale.SysProp;
import de.elvotec.idea.log.Console;
import de.elvotec.liveserver.logging.BasicLoggerConstants;
import de.elvotec.liveserver.logging.TimerLogger;
import de.elvotec.liveserver.utils.FileHandler;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.Requestor;
import de.elvotec.util.RequestorImpl;
import de.elvotec.webservice.configuration.EngineConfigurationFactory;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Locale;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.axis.AxisEngine;
import org.apache.axis.AxisFault;
import org.apache.axis.AxisProperties;
import org.apache.axis.description.ServiceDesc;
import org.apache.axis.server.DefaultAxisServerFactory;
import org.apache.axis.transport.http.AxisServletBase;
import org.apache.axis.utils.XMLUtils;

/**
 * Servlet that delegates to a dynamically loaded AXIS servlet.
 */
@RevisionInfo(revision="$Revision: 1.43 $", name="$Name: 11.0.0.329_201201102318 $")
public class AxisServletConfigAndDelegate extends HttpServlet {

	private static final long serialVersionUID = 5580226470057353144L;

	private static Logger webservicesLogger = LoggerFactory.getLogger(BasicLoggerConstants.WEBSERVICES);

	/**
	 * Set by the first init only and never cleared, so getInstance returns null before that and
	 * the first initialised servlet afterwards.
	 */
	static private AxisServletConfigAndDelegate INSTANCE = null;

	public static AxisServletConfigAndDelegate getInstance() {
		return INSTANCE;
	}

	/**
	 * Stays null when loading fails in init and again after destroy; the methods that use it
	 * either check for null or are only reached from code that did.
	 */
	private Servlet axisServlet = null;

	/**
	 * Loads an axis-servlet, initializes it and additionally installs an
	 * EngineConfigurationFactory.
	 */
	public void init(ServletConfig servletConfig) throws ServletException {
		Console.out.println("- AXIS Servlet startup");

		webservicesLogger.log("AXIS Startup ", new Object[0]);

		// the AXIS servlet is loaded by name
		try {
			// Any Throwable, including class loading errors, is caught below, so a missing AXIS
			// class leaves axisServlet null instead of failing the servlet's startup.
			Class<Servlet> axisServletClass = (Class<Servlet>) Class.forName("de.elvotec.webservice.AxisServlet");
			axisServlet = axisServletClass.newInstance();
		} catch (Throwable ex) {
			final String message = "- AXIS Servlet startup failed, an instance of AxisServlet could not be created";
			webservicesLogger.info("{}", ex, new Object[] { message });
			Console.out.println(message);
		}

		if (axisServlet != null) {
			// Both properties are set before the delegate's init runs, so they are already in
			// place while it starts up.
			System.setProperty("org.apache.axis.EngineConfigurationFactory", EngineConfigurationFactory.class.getName());
			AxisProperties.setProperty("axis.ServerFactory", DefaultAxisServerFactory.class.getName());
			axisServlet.init(servletConfig);
			// Paths are made absolute first, so the directory creation and cleaning that follow
			// act on the location under WEB-INF rather than one relative to the working directory.
			setupDirectories(servletConfig);
			createTmpDirIfNotExixts();
			cleanAttachmentCache();
		}
		// super.init runs even when the delegate could not be created, so the servlet itself still
		// starts.
		super.init(servletConfig);

		if (INSTANCE == null) {
			INSTANCE = this;
		}

		initFactories();
	}

	/**
	 * Initializes the SAX parser factory, if one is configured.
	 */
	private void initFactories() {

		// With the property unset, the AXIS SAX parser factory is left as it is.
		String saxFactoryClassname = SysProp.getProperty("reddot.idea.saxParserFactoryClassname");
		if (saxFactoryClassname != null) {
			XMLUtils.initSAXFactory(saxFactoryClassname, true, false);
		}
	}

	/**
	 * Resolves relative attachment and WSDL paths against the WEB-INF directory.
	 * 
	 * @param servletConfig
	 */
	private void setupDirectories(ServletConfig servletConfig) {

		try {
			// Any exception here, including a failed engine lookup, skips the remaining rewrites
			// and is only logged.
			AxisEngine engine = AxisServletBase.getEngine((HttpServlet) axisServlet);
			ServletContext context = servletConfig.getServletContext();
			String rootPath = FileNames.getWebInfDir().getPath();

			String attachmentDirName = (String) engine.getOption("attachments.Directory");
			// A relative name is prefixed with the WEB-INF path, so attachments becomes rootPath,
			// the separator and attachments; absolute names and a missing servlet context leave
			// the option unchanged.
			if (context != null && attachmentDirName != null) {
				File moveTargetDir = new File(attachmentDirName);
				if (!moveTargetDir.isAbsolute()) {
					attachmentDirName = rootPath + File.separator + attachmentDirName;
					engine.setOption("attachments.Directory", attachmentDirName);
				}
			}

			// The same rule applies to the WSDL file of each deployed service, which is updated in
			// place on its service description.
			Iterator servicesIter = engine.getConfig().getDeployedServices();
			while (servicesIter.hasNext()) {

				ServiceDesc service = (ServiceDesc) servicesIter.next();
				String wsdlFileName = service.getWSDLFile();
				if (context != null && wsdlFileName != null) {
					File wsdlFile = new File(wsdlFileName);

					if (!wsdlFile.isAbsolute()) {
						wsdlFileName = rootPath + File.separator + wsdlFileName;
						service.setWSDLFile(wsdlFileName);
					}
				}
			}
		} catch (Exception ex) {
			webservicesLogger.info("AXIS-Startup: can not clean atatchment cache", ex, new Object[0]);
		}
	}

	private void cleanAttachmentCache() {

		try {
			// A missing attachments option makes the File constructor throw a
			// NullPointerException, which the outer catch logs.
			String attachmentDir = (String) AxisServletBase.getEngine((HttpServlet) axisServlet).getOption("attachments.Directory");
			File dir = new File(attachmentDir);
			if (dir.exists() && dir.isDirectory()) {
				// Only plain files are returned, so subdirectories and their contents are kept.
				File[] filesInDir = FileHandler.decorate(dir).listFiles(new FileFilter() {
					public boolean accept(File pathname) {
						return pathname.isFile();
					}
				});
				if (filesInDir != null) {
					for (int i = 0; i < filesInDir.length; i++) {
						// Each file has its own try, so one failed deletion is logged and the loop
						// continues with the rest.
						try {
							File toDelete = filesInDir[i];
							if (!toDelete.delete()) {
								webservicesLogger.info("Clean Attachment Cache Can not delete file: {}", new Object[] { toDelete.getName() });
							}
						} catch (Exception ex) {
							webservicesLogger.info("Clean Attachment Cache exception", ex, new Object[0]);
						}
					}
				}
			}
		} catch (Exception ex) {
			webservicesLogger.info("AXIS-Startup: can not clean atatchment cache", ex, new Object[0]);
		}
	}

	/**
	 * Delegate the call.
	 */
	public void service(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {

		// Each request registers the current thread with a fixed web-service requestor before
		// anything else; the finally block unregisters it, so the registration does not outlive
		// the request.
		ThreadCenter threadCenter = ThreadCenter.getInstance();
		threadCenter.registerThread(ThreadInfo.EntryPoint.SERVLET, new RequestorImpl("SID-AXIS", "service", Requestor.RequestorType.WS));
		ThreadInfo threadInfo = threadCenter.getThreadInfo();
		threadInfo.setInteractive(false);

		// The weblet MDC key is set for the log lines of this request and cleared again in
		// finally.
		webservicesLogger.mdcSet("weblet", "AxisServlet");

		TimerLogger.TimerBlock block = TimerLogger.enterLog(webservicesLogger, "AxisServletConfigAndDelegate.service", "{}", new Object[] { req.getRequestURI() });
		try {
			// The message is only built when trace is enabled; a request without a query string
			// shows null after the question mark.
			if (webservicesLogger.isTraceEnabled()) {
				StringBuilder logMessage = new StringBuilder();
				logMessage.append("remote: ");
				logMessage.append(req.getRemoteAddr());
				logMessage.append(" request: ");
				logMessage.append(req.getMethod());
				logMessage.append('/');
				logMessage.append(req.getRequestURI());
				logMessage.append('?');
				logMessage.append(req.getQueryString());
				webservicesLogger.trace("AXIS-Entry-Point (before AXIS Framework){}", new Object[] { logMessage.toString() });
			}
			if (axisServlet != null) {
				// The attachment directory is checked on every request, so it is created again if
				// it was removed while running.
				createTmpDirIfNotExixts();
				// The wrapper lets AXIS use either the output stream or the writer of this
				// response, but not both.
				axisServlet.service(req, new HttpServletResponseWrapper(res));
				webservicesLogger.trace("AXIS-Exit-Point (after AXIS Framework)", new Object[0]);
			}
		} catch (Throwable ex) {
			// ServletException, IOException, Error and RuntimeException are rethrown unchanged
			// after logging; any other throwable ends here once it is logged.
			webservicesLogger.log("Excetpion in AXIS", ex, new Object[0]);
			if (ex instanceof ServletException) {
				throw (ServletException) ex;
			} else if (ex instanceof IOException) {
				throw (IOException) ex;
			} else if (ex instanceof Error) {
				throw (Error) ex;
			} else if (ex instanceof RuntimeException) {
				throw (RuntimeException) ex;
			}
		} finally {
			TimerLogger.exit(block, "");
			webservicesLogger.mdcSet("weblet", null);
			threadCenter.unregisterThread();
		}
	}

	/**
	 * Create AXIS temp dir only if needed.
	 */
	private void createTmpDirIfNotExixts() {

		try {
			String attachmentDir = (String) AxisServletBase.getEngine((HttpServlet) axisServlet).getOption("attachments.Directory");
			File attachmentDirAsFile = new File(attachmentDir);

			if (!attachmentDirAsFile.exists()) {

				// success stays false if mkdirs throws, and the finally logs the outcome in that
				// case too.
				boolean success = false;

				try {
					success = attachmentDirAsFile.mkdirs();
				} finally {
					webservicesLogger.debug("AXIS - Create Temp Dir directory='{}' result={}", new Object[] { attachmentDir, (success ? "success" : "failed") });
				}
			}
		} catch (AxisFault ex) {
			webservicesLogger.log("AXIS - Can not create temp dir", ex, new Object[0]);
		}
	}

	/**
	 * Response wrapper that keeps the servlet rule that a response hands out either its output
	 * stream or its writer, and remembers the underlying stream in both cases so
	 * getInternalOutputStream can return it.
	 */
	@RevisionInfo(revision = "$Revision: 1.43 $", name = "$Name: 11.0.0.329_201201102318 $")
	static class HttpServletResponseWrapper extends javax.servlet.http.HttpServletResponseWrapper {

		public HttpServletResponseWrapper(HttpServletResponse response) {
			super(response);
		}

		private ServletOutputStream outputStream;
		private ServletOutputStream internalOutputStream;

		private PrintWriter writer;

		/*
		 * (non-Javadoc)
		 * @see javax.servlet.ServletResponseWrapper#getOutputStream()
		 */
		@Override
		public ServletOutputStream getOutputStream() throws IOException {
			// The first call fetches the wrapped stream; later calls return the same object, and a
			// call after getWriter throws IllegalStateException.
			if (outputStream == null) {
				if (writer != null) {
					throw new IllegalStateException("getWriter() has already been called before!");
				}
				internalOutputStream = super.getOutputStream();
				outputStream = internalOutputStream;
			}
			return outputStream;
		}

		/*
		 * (non-Javadoc)
		 * @see javax.servlet.ServletResponseWrapper#getWriter()
		 */
		@Override
		public PrintWriter getWriter() throws IOException {
			if (writer == null) {
				if (outputStream != null) {
					throw new IllegalStateException("getOutputStream() has already been called before!");
				}
				// Without a response character encoding the writer falls back to the platform
				// default charset.
				String encoding = this.getCharacterEncoding();
				if (encoding != null) {
					internalOutputStream = super.getOutputStream();
					writer = new PrintWriter(new OutputStreamWriter(internalOutputStream, encoding));
				} else { // platform default
					internalOutputStream = super.getOutputStream();
					writer = new PrintWriter(new OutputStreamWriter(internalOutputStream));
				}
			}
			return writer;
		}

		public ServletOutputStream getInternalOutputStream() {
			return internalOutputStream;
		}
	}

	/**
	 * Self-contained response that copies buffer size, locale and encoding from the given response
	 * at construction and never touches that response again; all output goes to a stream that
	 * discards it.
	 */
	@RevisionInfo(revision = "$Revision: 1.43 $", name = "$Name: 11.0.0.329_201201102318 $")
	static class NoStreamServletResponseWrapper implements ServletResponse {

		private PrintWriter writer;
		private String encoding;
		private Locale locale;

		public NoStreamServletResponseWrapper(ServletResponse initWith) {
			this.bufferSize = initWith.getBufferSize();
			this.locale = initWith.getLocale();
			this.encoding = initWith.getCharacterEncoding();

			// Field initialisers run before the constructor body, so this replaces the stream
			// created at the field declaration, and the writer wraps the same discarding stream.
			this.outputStream = new ServletOutputStreamImpl();
			this.writer = new PrintWriter(new OutputStreamWriter(outputStream));

		}

		public PrintWriter getWriter() {
			return writer;
		}

		/**
		 * Content type, content length, buffer and reset calls have no effect, and isCommitted
		 * always reports false.
		 */
		public void flushBuffer() {

		}

		public String getCharacterEncoding() {
			return encoding;
		}

		public void setCharacterEncoding(String encoding) {
			this.encoding = encoding;
		}

		public Locale getLocale() {
			return locale;
		}

		public void setLocale(Locale locale) {
			this.locale = locale;
		}

		private ServletOutputStream outputStream = new ServletOutputStreamImpl();

		public ServletOutputStream getOutputStream() {
			return outputStream;
		}

		private int bufferSize;

		public void setBufferSize(int bufferSize) {
			this.bufferSize = bufferSize;
		}

		public int getBufferSize() {
			return bufferSize;
		}

		public void setContentLength(int length) {

		}

		public void setContentLengthLong(long length) {

		}

		public String getContentType() {
			// setContentType keeps nothing, so no content type is ever set
			return null;
		}

		public void setContentType(String contentType) {

		}

		public void resetBuffer() {

		}

		public boolean isCommitted() {

			return false;
		}

		public void reset() {

		}
	}

	/**
	 * Output stream whose write ignores every byte; it always reports ready and ignores a write
	 * listener.
	 */
	@RevisionInfo(revision = "$Revision: 1.43 $", name = "$Name: 11.0.0.329_201201102318 $")
	static class ServletOutputStreamImpl extends ServletOutputStream {

		public void write(int b) throws IOException {

		}

		public boolean isReady() {
			return true;
		}

		public void setWriteListener(javax.servlet.WriteListener writeListener) {

		}
	}

	/**
	 * Get a servlet configuration object.
	 * 
	 * @return a servlet configuration object, or null if the instance has no
	 *         servlet configuration.
	 */
	public ServletConfig getServletConfig() {
		// Returns the delegate's configuration, not the one stored by super.init, so it is null
		// when the delegate could not be created.
		ServletConfig result = null;

		if (axisServlet != null) {
			result = axisServlet.getServletConfig();
		}
		return result;
	}

	/**
	 * Return the servlet info.
	 * 
	 * @return the servlet info or <code>null</code>, if no information is
	 *         available.
	 */
	public String getServletInfo() {
		String result = null;

		if (axisServlet != null) {
			result = axisServlet.getServletInfo();
		}
		return result;
	}

	/**
	 * Destroy the servlet.
	 */
	public void destroy() {
		// Clearing the field afterwards makes later service calls skip forwarding instead of
		// reaching a destroyed servlet.
		if (axisServlet != null) {
			axisServlet.destroy();
		}

		axisServlet = null;
	}

	/**
	 * Returns the delegate AXIS servlet, or <code>null</code> if it could not be
	 * created.
	 */
	public Servlet getAxisServlet() {
		return axisServlet;
	}
}
