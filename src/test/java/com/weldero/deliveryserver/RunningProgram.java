package com.weldero.deliveryserver;

import com.weldero.deliveryserver.configuration.api.DBDataStore;
import com.weldero.deliveryserver.configuration.api.RegistryService;
import com.weldero.deliveryserver.configuration.model.RegistryModificationBlock;

import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbsupport.oajdo.helper.DatabaseFactoryUtils;
import de.elvotec.dbsupport.oajdo.helper.OajdoDatabase;
import de.elvotec.idea.bb.client.MasterServlet;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.timing.ResponseTimer;
import de.elvotec.util.discovery.SingletonEnum;
import de.elvotec.xmaps.project.Projects;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Starts the program for the tests of the delivery server services as the servlet container does
 * (MasterServlet.init on a copy of the web application configuration, MariaDB of startup.conf) and
 * stops it again; the services are then taken from Startup.getDiscoverSingleton().
 */
public final class RunningProgram {

	/** the registry node of the projects */
	private static final String PROJECTS = "reddot.xmaps.projects";

	/**
	 * One servlet per program: start initializes it and stop destroys it.
	 */
	private final MasterServlet servlet = new MasterServlet();

	private RunningProgram() {
	}

	/** @param name names the temporary web application below target */
	public static RunningProgram start(String name) throws Exception {
		// "target" is relative to the working directory, so tests must run from the module root.
		// The name is a prefix with a random suffix, and stop leaves the directory in place.
		Path webapp = Files.createTempDirectory(Paths.get("target"), name).toAbsolutePath();
		for (String dir : new String[] { "conf", "install", "lib" }) {
			Path conf = Paths.get("src", "main", "webapp", "WEB-INF", dir);
			// Files.walk lists a directory before its contents, so each directory exists before
			// its files are copied. The try closes the open directory handles.
			try (Stream<Path> files = Files.walk(conf)) {
				for (Path file : (Iterable<Path>) files::iterator) {
					// The walk root relativizes to an empty path, so it maps to WEB-INF/<dir>
					// itself.
					Path target = webapp.resolve("WEB-INF").resolve(dir).resolve(conf.relativize(file).toString());
					if (Files.isDirectory(file)) {
						Files.createDirectories(target);
					} else {
						Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
					}
				}
			}
		}
		Map<String, Object> context = new HashMap<>();
		// The proxy ignores the argument, so getRealPath returns the webapp root for any path. The
		// trailing separator lets callers append relative names.
		context.put("getRealPath", webapp.toString() + File.separator);
		context.put("getContextPath", "");
		context.put("getServletContextName", "Delivery Server");
		context.put("getResourceAsStream", null);
		ServletContext servletContext = proxy(ServletContext.class, context, webapp);
		Map<String, Object> config = new HashMap<>();
		config.put("getServletContext", servletContext);
		config.put("getServletName", "MasterServlet");
		RunningProgram program = new RunningProgram();
		// Initializing the servlet starts the services. Until then Startup.getDiscoverSingleton()
		// has none of them, so start must come before addProject, removeProject or service.
		program.servlet.init(proxy(ServletConfig.class, config, webapp));
		return program;
	}

	public void stop() {
		servlet.destroy();
		// the times the program measured stay out of the tests that follow
		ResponseTimer.resetAll();
	}

	/**
	 * Makes the project known to the started program (registry entry reddot.xmaps.projects.project
	 * with the description) with a database of its own in the store of the settings.
	 *
	 * @return the ident of the project's database
	 */
	public static DBIdent addProject(String project, String description) throws Exception {
		try (RegistryModificationBlock block = registry().beginModification()) {
			block.getParameterHandler(PROJECTS + "." + project).setParameter("description", description);
			block.commitOnCleanup();
		}
		// the projects are read again from the registry
		Startup.getDiscoverSingleton().get(DBDataStore.class).clear(Projects.class);
		DBIdent ident = DBIdent.getProject(project);
		// Every project database uses the one data source of DatabaseFactoryUtils.
		ident.setDatabase(new OajdoDatabase(ident, null, DatabaseFactoryUtils.getDataSource()));
		return ident;
	}

	/** Removes the registry entry of a project of {@link #addProject} and drops its database and its archive's. */
	public static void removeProject(String project) throws Exception {
		// The finally drops the project database and its archive database even when the registry
		// change throws.
		try (RegistryModificationBlock block = registry().beginModification()) {
			block.getParameterHandler().removeAttribute(PROJECTS + "." + project);
			block.commitOnCleanup();
		} finally {
			DatabaseFactoryUtils.dropDatabase(DBIdent.getProject(project));
			DatabaseFactoryUtils.dropDatabase(DBIdent.getArchive(DBIdent.getProject(project)));
		}
	}

	private static RegistryService registry() {
		return (RegistryService) Startup.getDiscoverSingleton().get(SingletonEnum.REGISTRYSERVICE);
	}

	/** Sends the request through the master servlet as the servlet container does. */
	public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// The casts pick the service(ServletRequest, ServletResponse) overload, the entry the
		// container calls.
		servlet.service((javax.servlet.ServletRequest) request, (javax.servlet.ServletResponse) response);
	}

	/**
	 * @return a response that writes its body into the stream and keeps the arguments of its set,
	 *         sendError and sendRedirect calls in the map, by method name
	 */
	public static HttpServletResponse response(ByteArrayOutputStream body, Map<String, Object> status) {
		// Only write(int) is overridden, so every write reaches the body byte by byte. isReady is
		// always true, so a write listener is never called.
		ServletOutputStream out = new ServletOutputStream() {
			@Override
			public void write(int b) {
				body.write(b);
			}

			@Override
			public boolean isReady() {
				return true;
			}

			@Override
			public void setWriteListener(WriteListener writeListener) {
			}
		};
		// Auto-flush only applies to println, printf and format. Text written with print or write
		// stays in the writer until it is flushed.
		PrintWriter writer = new PrintWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8), true);
		return (HttpServletResponse) Proxy.newProxyInstance(HttpServletResponse.class.getClassLoader(),
				new Class<?>[] {HttpServletResponse.class}, (p, method, args) -> {
					String name = method.getName();
					if (name.equals("getOutputStream")) {
						return out;
					} else if (name.equals("getWriter")) {
						return writer;
					} else if (name.equals("getCharacterEncoding")) {
						return "UTF-8";
					} else if (name.startsWith("set") || name.startsWith("send")) {
						// Only the first argument is kept, and a later call of the same name
						// overwrites it: setHeader("a", "1") stores "a" under "setHeader".
						status.put(name, args[0]);
					} else if (name.equals("hashCode")) {
						// Identity hashCode and equals let the response serve as a key in hash
						// maps.
						return System.identityHashCode(p);
					} else if (name.equals("equals")) {
						return p == args[0];
					} else if (method.getReturnType() == boolean.class) {
						return false;
					} else if (method.getReturnType() == int.class) {
						return 0;
					} else if (method.getReturnType() == long.class) {
						return 0L;
					} else if (method.getReturnType() == java.util.Enumeration.class) {
						return Collections.emptyEnumeration();
					} else if (name.equals("toString")) {
						return "HttpServletResponse of " + RunningProgram.class.getSimpleName();
					}
					// Every other object result is null, e.g. getHeader and getContentType.
					return null;
				});
	}

	/** @return a GET request of a browser on localhost for the path below the servlet */
	public static HttpServletRequest request(String pathInfo) {
		// No headers, cookies or session: getCookies and getHeader return null, getHeaders is
		// empty, and getParameterMap is an empty map.
		Map<String, Object> values = new HashMap<>();
		values.put("getMethod", "GET");
		values.put("getServletPath", "/rde");
		values.put("getPathInfo", pathInfo);
		values.put("getRequestURI", "/rde" + pathInfo);
		// Every call returns the same StringBuffer, so a caller appending to it changes the URL
		// later calls see.
		values.put("getRequestURL", new StringBuffer("http://localhost:8080/rde" + pathInfo));
		values.put("getContextPath", "");
		values.put("getScheme", "http");
		values.put("getProtocol", "HTTP/1.1");
		values.put("getServerName", "localhost");
		values.put("getServerPort", 8080);
		values.put("getRemoteAddr", "127.0.0.1");
		values.put("getRemoteHost", "127.0.0.1");
		values.put("getLocale", Locale.ENGLISH);
		values.put("getCharacterEncoding", "UTF-8");
		values.put("getParameterMap", Collections.emptyMap());
		return proxy(HttpServletRequest.class, values, null);
	}

	/** Answers from the map by method name (resources from the web application), else a default. */
	private static <T> T proxy(Class<T> type, Map<String, Object> values, Path webapp) {
		// Values are found by method name alone, so overloads share one answer whatever their
		// arguments. Map entries win over the defaults, except getResourceAsStream, which is
		// answered first.
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, method, args) -> {
			String name = method.getName();
			Class<?> returnType = method.getReturnType();
			if (name.equals("getResourceAsStream")) {
				// The leading "/" is cut off, so "/WEB-INF/conf/x" is read from
				// <webapp>/WEB-INF/conf/x.
				Path file = webapp.resolve(((String) args[0]).substring(1));
				try {
					// A missing file and an IOException both give null. The caller must close the
					// stream it gets.
					return Files.isRegularFile(file) ? Files.newInputStream(file) : null;
				} catch (IOException ex) {
					return null;
				}
			} else if (values.containsKey(name)) {
				return values.get(name);
			} else if (returnType == boolean.class) {
				return false;
			} else if (returnType == int.class) {
				return 0;
			} else if (returnType == long.class) {
				return 0L;
			} else if (returnType == java.util.Enumeration.class) {
				return Collections.emptyEnumeration();
			} else if (name.equals("toString")) {
				return type.getSimpleName() + " of " + RunningProgram.class.getSimpleName();
			} else if (name.equals("hashCode")) {
				return System.identityHashCode(p);
			} else if (name.equals("equals")) {
				return p == args[0];
			}
			return null;
		}));
	}
}
