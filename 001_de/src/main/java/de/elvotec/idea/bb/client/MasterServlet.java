package de.elvotec.idea.bb.client;

import de.elvotec.config.api.ConfigurationHelper;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.div.filesystem.FileNames;
import de.elvotec.util.discovery.AbstractServiceConfiguration;
import de.elvotec.util.discovery.Service;
import de.elvotec.util.discovery.SingletonEnum;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The program's start: {@link #init()} starts the services of the service framework with the caller
 * "MASTERSERVLET", {@link #destroy()} shuts them down. Each request is handed on to the weblet
 * session pool (service {@link SingletonEnum#WEBLETSESSIONPOOL}), which runs the weblet the request
 * names; the pool takes requests through {@link RequestHandler}.
 */
public class MasterServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	/** Caller name of the service start by this servlet. */
	public static final String CALLER = "MASTERSERVLET";

	/** Settings file of the web application, read at start. */
	public static final String SETTINGS_FILE = "/WEB-INF/conf/startup.conf";

	/** Init parameter naming another settings file (a web application resource path). */
	public static final String PARAM_SETTINGS_FILE = "settingsFile";

	/** Setting: HTTP methods accepted on the administration path "/idea". */
	public static final String SYSPROP_IDEA_HTTP_VERBS = "reddot.idea.masterservlet.supported.http.verbs";

	/** Setting: HTTP methods accepted on the weblet path. */
	public static final String SYSPROP_XMAPS_HTTP_VERBS = "reddot.xmaps.masterservlet.supported.http.verbs";

	private Set<String> ideaHttpVerbs;

	private Set<String> xmapsHttpVerbs;

	/**
	 * Entry of the service that runs the requests of this servlet.
	 */
	public interface RequestHandler {

		/**
		 * Runs the weblet the request names and writes its answer.
		 */
		void handleRequest(HttpServletRequest request, HttpServletResponse response)
				throws ServletException, IOException;
	}

	@Override
	public void init() throws ServletException {
		ServletContext servletContext = getServletContext();
		// getRealPath returns null when the web application is not unpacked. FileNames is then not
		// initialized here.
		String webAppDir = servletContext.getRealPath("/");
		if (webAppDir != null) {
			FileNames.init(new File(webAppDir), null);
		}
		// The settings file is the last source getProperty consults, so it must be loaded before
		// any setting is read.
		MasterServletConfiguration configuration = new MasterServletConfiguration(getServletConfig(),
				loadSettings(servletContext));
		// "/idea" accepts GET, POST and HEAD by default; the weblet path also accepts OPTIONS. The
		// setting "get, post" gives {GET, POST}.
		ideaHttpVerbs = toSet(configuration.getProperty(SYSPROP_IDEA_HTTP_VERBS, "GET,POST,HEAD"));
		xmapsHttpVerbs = toSet(configuration.getProperty(SYSPROP_XMAPS_HTTP_VERBS, "GET,POST,HEAD,OPTIONS"));
		// a server started by the master servlet delivers weblets, so it is no central server
		List<String> started = Startup.getInstance().start(CALLER, configuration, servletContext, false);
		servletContext.log("MasterServlet.init: " + started.size() + " services started: " + started);
	}

	@Override
	public void destroy() {
		getServletContext().log("MasterServlet.destroy: shutting the services down");
		// The services are shut down before the servlet itself is released.
		Startup.getInstance().shutdown();
		super.destroy();
	}

	/**
	 * Hands the request on to the weblet session pool; answers 405 for an HTTP method that is not
	 * accepted on the request's path and 503 when the pool does not run.
	 */
	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// Only a servlet path of exactly "/idea" uses the administration methods. Every other path
		// uses the weblet methods.
		Set<String> verbs = "/idea".equals(req.getServletPath()) ? ideaHttpVerbs : xmapsHttpVerbs;
		// Locale.ENGLISH keeps the upper-casing independent of the server's default locale. The
		// sets are null only before init, and then every method passes.
		if (verbs != null && !verbs.contains(req.getMethod().toUpperCase(Locale.ENGLISH))) {
			resp.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
			return;
		}
		// Looked up on every request, so the pool may start or stop after init.
		Service webletSessionPool = Startup.getDiscoverSingleton().get(SingletonEnum.WEBLETSESSIONPOOL);
		// Anything that is not a RequestHandler, including null, gets 503 with a plain-text
		// answer.
		if (!(webletSessionPool instanceof RequestHandler)) {
			resp.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
			resp.setContentType("text/plain; charset=UTF-8");
			PrintWriter writer = resp.getWriter();
			writer.println("The server is not ready: the weblet session pool is not running.");
			writer.flush();
			return;
		}
		((RequestHandler) webletSessionPool).handleRequest(req, resp);
	}

	private static Set<String> toSet(String commaSeparated) {
		Set<String> result = new HashSet<String>();
		// Empty entries are skipped, so "GET,,POST" gives {GET, POST}. An empty setting gives an
		// empty set, which rejects every method with 405.
		for (String verb : commaSeparated.split(",")) {
			if (verb.trim().length() > 0) {
				result.add(verb.trim().toUpperCase(Locale.ENGLISH));
			}
		}
		return result;
	}

	/**
	 * Reads the settings file (init parameter {@value #PARAM_SETTINGS_FILE} or {@value #SETTINGS_FILE});
	 * an empty set when it is missing.
	 */
	private Properties loadSettings(ServletContext servletContext) throws ServletException {
		// The path is a web application resource path, resolved by getResourceAsStream, not a file
		// system path.
		String path = getInitParameter(PARAM_SETTINGS_FILE);
		if (path == null) {
			path = SETTINGS_FILE;
		}
		Properties result = new Properties();
		try (InputStream in = servletContext.getResourceAsStream(path)) {
			if (in != null) {
				result.load(in);
				// ${NAME} in a value stands for the installer variable NAME (as ConfigurationHelper.init replaces it)
				Properties installer = ConfigurationHelper.loadInstallerProperties();
				// Installer variables are loaded only when the file exists, and each value is
				// replaced once.
				for (String key : result.stringPropertyNames()) {
					result.setProperty(key, ConfigurationHelper.replaceVariables(installer, result.getProperty(key)));
				}
			} else {
				// A missing file is only logged, and the start continues with empty settings. A
				// file that cannot be read stops init.
				servletContext.log("MasterServlet.init: settings file " + path + " not found");
			}
		} catch (IOException ex) {
			throw new ServletException("settings file " + path + " can not be read", ex);
		}
		return result;
	}

	/**
	 * The settings of the start: servlet init parameter, then context init parameter, then JVM system
	 * property, then the settings file; the first value found wins.
	 */
	static class MasterServletConfiguration extends AbstractServiceConfiguration {

		private final ServletConfig servletConfig;

		private final Properties settings;

		MasterServletConfiguration(ServletConfig servletConfig, Properties settings) {
			this.servletConfig = servletConfig;
			this.settings = settings;
		}

		@Override
		public String getProperty(String key, String defaultValue) {
			// The first non-null value wins and is trimmed, so " x " gives "x". An empty value
			// counts as found, so the default is not used.
			String result = servletConfig.getInitParameter(key);
			if (result == null) {
				result = servletConfig.getServletContext().getInitParameter(key);
			}
			if (result == null) {
				result = System.getProperty(key);
			}
			if (result == null) {
				result = settings.getProperty(key);
			}
			return result != null ? result.trim() : defaultValue;
		}

		/**
		 * @return the keys of the settings file
		 */
		@Override
		public Iterator<String> propertyNames() {
			// Only the file's keys are listed, not init parameters or system properties.
			return settings.stringPropertyNames().iterator();
		}
	}
}
