package de.elvotec.util.discovery;

/**
 * Management interface of a service. The object name of the MBean is built from the key values and
 * the service name.
 */
public interface ServiceMBean {

	/**
	 * @return the key properties of the object name, each as "key=value" (e.g. "type=cache")
	 */
	String[] getKeyValues();

	/**
	 * @return the value of the "name" key property of the object name
	 */
	String getServiceName();
}
