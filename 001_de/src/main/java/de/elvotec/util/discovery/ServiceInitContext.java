package de.elvotec.util.discovery;

/**
 * Handed to {@link Service#init(ServiceInitContext)}: tells who starts the services and whether
 * this server is the central server.
 */
public class ServiceInitContext {

	private final String caller;

	private final boolean centralServer;

	public ServiceInitContext(String caller, boolean centralServer) {
		// Caller is kept as given and may be null, unlike ServiceConfigContext, which stores a
		// null caller as "".
		this.caller = caller;
		this.centralServer = centralServer;
	}

	/**
	 * @return the name of the starter, e.g. "MASTERSERVLET"
	 */
	public String getCaller() {
		return caller;
	}

	/**
	 * @return true when this server is the central server (it runs no delivery helpers)
	 */
	public boolean isCentralServer() {
		return centralServer;
	}
}
