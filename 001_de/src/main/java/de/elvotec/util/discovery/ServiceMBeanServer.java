package de.elvotec.util.discovery;

import javax.management.MBeanServer;

/**
 * Registers the MBeans of the services with the platform MBean server.
 */
public interface ServiceMBeanServer {

	/** Domain of all object names registered by this server. */
	String DOMAIN = "com.weldero.deliveryserver.service";

	MBeanServer getMbeanServer();

	/**
	 * Registers the MBean under DOMAIN with its key values and its service name.
	 */
	void registerService(ServiceMBean mbean);

	/**
	 * Registers an MBean under DOMAIN with the given key properties ("key=value,key=value").
	 */
	void registerService(Object mbean, String keyValues);

	/**
	 * The object name is rebuilt the same way as at registration, so key values and service name
	 * must not change in between or the MBean is missed.
	 */
	void unregisterService(ServiceMBean mbean);

	/**
	 * @return a parameter handler ({@code de.elvotec.idea.util.ParameterHandler}) over the public
	 *         attributes of the registered MBeans, named "&lt;key values&gt;.&lt;attribute&gt;"
	 */
	Object getServiceMBeanParameterHandler();
}
