package de.elvotec.util.discovery;

/**
 * A service of the server. The service framework creates each service, then calls
 * {@link #init(ServiceInitContext)}, {@link #config(ServiceConfigContext)} and {@link #start()} on it;
 * {@link #reconfig(ServiceConfiguration)} when the configuration changes; {@link #stop()} and
 * {@link #destroy()} at shutdown.
 */
public interface Service {

	/**
	 * Sets up the service's own state; called once after the service was created.
	 */
	void init(ServiceInitContext initcontext);

	/**
	 * Reads the configuration and looks up the services this one uses.
	 */
	void config(ServiceConfigContext context);

	/**
	 * Reads the changed configuration again.
	 */
	void reconfig(ServiceConfiguration context);

	/**
	 * Starts the service's work (threads, listeners).
	 */
	void start();

	/**
	 * Stops the service's work.
	 */
	void stop();

	/**
	 * Frees the service's resources; the service is not used afterwards.
	 */
	void destroy();
}
