package de.elvotec.util.discovery;

import java.util.Collections;
import java.util.Iterator;

import javax.servlet.ServletContext;

/**
 * Handed to {@link Service#config(ServiceConfigContext)}: the current configuration (which a
 * service may replace with {@link #setConfiguration(ServiceConfiguration)} for the services that
 * follow), the running services, the caller and the servlet context.
 */
public class ServiceConfigContext extends AbstractServiceConfiguration {

	private ServiceConfiguration configuration;

	private DiscoverSingleton services;

	private String caller;

	private ServletContext servletContext;

	private boolean reconfig;

	/**
	 * A context without configuration; its services are those of the running server.
	 */
	public ServiceConfigContext() {
		// Without services, lookups go to the running server; without a configuration, every
		// property reads as its default.
		this(null, null, "", null);
	}

	public ServiceConfigContext(DiscoverSingleton services, ServiceConfiguration configuration, String caller,
			ServletContext servletContext) {
		this.services = services;
		this.configuration = configuration;
		// A null caller is stored as "", so getCaller never returns null.
		this.caller = caller == null ? "" : caller;
		this.servletContext = servletContext;
	}

	@Override
	public String getProperty(String key, String defaultValue) {
		// With no configuration, every key counts as unset.
		if (configuration == null) {
			return defaultValue;
		}
		return configuration.getProperty(key, defaultValue);
	}

	@Override
	public Iterator<String> propertyNames() {
		// An empty iterator, never null, when there is no configuration.
		return configuration == null ? Collections.<String>emptyIterator() : configuration.propertyNames();
	}

	public ServiceConfiguration getConfiguration() {
		return configuration;
	}

	/**
	 * Replaces the configuration; services configured later read the new one.
	 */
	public void setConfiguration(ServiceConfiguration configuration) {
		// Null is accepted; later reads then return their defaults and list no names.
		this.configuration = configuration;
	}

	/**
	 * @return the name of the starter, e.g. "MASTERSERVLET"; "" when unknown
	 */
	public String getCaller() {
		return caller;
	}

	/**
	 * @return the servlet context of the web application, null outside a servlet container
	 */
	public ServletContext getServletContext() {
		return servletContext;
	}

	/**
	 * @return the service that is, extends or implements the given type, or null if none runs
	 */
	public <T> T getService(Class<T> type) {
		return getServices().get(type);
	}

	/**
	 * @return the service of the given name, or null if it does not run
	 */
	public Service getService(SingletonEnum name) {
		return getServices().get(name);
	}

	/**
	 * @return true when a service asked for a reconfiguration of all services after this start level
	 */
	public boolean isReconfig() {
		return reconfig;
	}

	public void setReconfig(boolean reconfig) {
		this.reconfig = reconfig;
	}

	private DiscoverSingleton getServices() {
		// Resolved on each call, not kept, so a context without its own services follows whichever
		// set is running at that moment.
		return services != null ? services : DiscoverSingleton.getRunning();
	}
}
