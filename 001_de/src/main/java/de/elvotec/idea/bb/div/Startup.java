package de.elvotec.idea.bb.div;

import de.elvotec.util.discovery.DiscoverSingleton;
import de.elvotec.util.discovery.Service;
import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.util.discovery.ServiceConfiguration;
import de.elvotec.util.discovery.ServiceInitContext;
import de.elvotec.util.discovery.SingletonEnum;

import java.util.List;

import javax.servlet.ServletContext;

/**
 * Start of the server's services: starts the services of {@link SingletonEnum} level by level,
 * gives access to the running services and shuts them down.
 */
public class Startup {

	/**
	 * The instance is created eagerly, and every static accessor goes through this one instance.
	 */
	private static final Startup INSTANCE = new Startup();

	private final DiscoverSingleton discoverSingleton = new DiscoverSingleton();

	private Startup() {
	}

	public static Startup getInstance() {
		return INSTANCE;
	}

	/**
	 * @return the running services, looked up by {@link SingletonEnum} or by type
	 */
	public static DiscoverSingleton getDiscoverSingleton() {
		return INSTANCE.discoverSingleton;
	}

	/**
	 * @return the start level reached so far; -1 before the start
	 */
	public static int getCurrentstartlevel() {
		return INSTANCE.discoverSingleton.getCurrentLevel();
	}

	/**
	 * Starts a service that is handed over at run time under the given name: at once when the
	 * services are up, else when their start has finished.
	 */
	public static void startUp(SingletonEnum name, Service service) {
		// The service is registered under the name() string of the constant.
		INSTANCE.discoverSingleton.startUp(name.name(), service);
	}

	/**
	 * Starts all services of {@link SingletonEnum}.
	 *
	 * @param caller        name of the starter, e.g. "MASTERSERVLET"
	 * @param configuration the settings the services are configured with
	 * @param servletContext the web application's context, null outside a servlet container
	 * @param centralServer  true when this server is the central server
	 * @return the names of the running services in start order
	 */
	public List<String> start(String caller, ServiceConfiguration configuration, ServletContext servletContext,
			boolean centralServer) {
		// The init context holds only the caller and the central flag. The config context adds the
		// service lookup, the settings and the servlet context.
		ServiceInitContext initcontext = new ServiceInitContext(caller, centralServer);
		ServiceConfigContext context = new ServiceConfigContext(discoverSingleton, configuration, caller,
				servletContext);
		// This starts the complete service list and returns the names in the order they were
		// started.
		return discoverSingleton.start(DiscoverSingleton.getServiceList(), initcontext, context);
	}

	/**
	 * Passes a changed configuration on to all running services.
	 */
	public void reconfig(ServiceConfiguration configuration) {
		discoverSingleton.reconfig(configuration);
	}

	/**
	 * Stops and destroys all running services.
	 */
	public void shutdown() {
		discoverSingleton.shutdown();
	}
}
