/*
 * Registers service MBeans with the platform MBean server under DOMAIN and exposes their getter
 * values as a parameter handler. register builds the object name from DOMAIN and the key values,
 * drops any MBean already under that name, and wraps the object in a StandardMBean when an MBean
 * interface is found. It then records the unwrapped object in the registered map.
 * getServiceMBeanParameterHandler reads that map by reflection, and destroy unregisters whatever
 * the map still holds.
 */
package de.elvotec.util.discovery;

import de.elvotec.idea.util.MapParameterHandler;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.StandardMBean;

/**
 * Registers the MBeans of the services with the platform MBean server under
 * {@link ServiceMBeanServer#DOMAIN}.
 */
public class ServiceMBeanServerImpl extends DefaultService implements ServiceMBeanServer {

	private static final Logger logger = LoggerFactory.getLogger(LoggerConstants.FRAMEWORK);

	/**
	 * When set, the service parameter handler shows all attributes of the MBeans, not only those
	 * marked with {@link PublicElement}.
	 */
	public static volatile boolean showAllMBeans = false;

	/**
	 * Set in init, and getMbeanServer also fills it when it is still null, so registering works
	 * even before init has run.
	 */
	private MBeanServer mbeanServer;

	/** The MBeans registered by this server under their object names. */
	private final Map<ObjectName, Object> registered = new ConcurrentHashMap<ObjectName, Object>();

	@Override
	public void init(ServiceInitContext initcontext) {
		super.init(initcontext);
		mbeanServer = ManagementFactory.getPlatformMBeanServer();
	}

	@Override
	public void destroy() {
		// Iterates a copy of the names because unregister removes each one from the map.
		for (ObjectName name : new ArrayList<ObjectName>(registered.keySet())) {
			unregister(name);
		}
		super.destroy();
	}

	@Override
	public MBeanServer getMbeanServer() {
		if (mbeanServer == null) {
			mbeanServer = ManagementFactory.getPlatformMBeanServer();
		}
		return mbeanServer;
	}

	@Override
	public void registerService(ServiceMBean mbean) {
		register(mbean, keyValues(mbean));
	}

	@Override
	public void registerService(Object mbean, String keyValues) {
		register(mbean, keyValues);
	}

	@Override
	public void unregisterService(ServiceMBean mbean) {
		try {
			// Rebuilds the name the way registerService did; if getKeyValues or getServiceName now
			// return something else, the name no longer matches and nothing is unregistered.
			unregister(new ObjectName(DOMAIN + ":" + keyValues(mbean)));
		} catch (Exception ex) {
			logger.warn("ServiceMBeanServerImpl.unregisterService: {}: {}", mbean.getServiceName(), ex.toString());
		}
	}

	@Override
	public MapParameterHandler getServiceMBeanParameterHandler() {
		Map<String, String[]> values = new HashMap<String, String[]>();
		for (Map.Entry<ObjectName, Object> entry : registered.entrySet()) {
			Object mbean = entry.getValue();
			// A PublicElement on the implementing class makes all its getters public; otherwise
			// each getter needs the annotation on the interface method itself.
			boolean publicType = mbean.getClass().isAnnotationPresent(PublicElement.class);
			for (Method method : getterMethods(mbean)) {
				if (showAllMBeans || publicType || method.isAnnotationPresent(PublicElement.class)) {
					// Strips the prefix: isRunning gives Running and getSize gives Size, so a key
					// reads e.g. type=cache,name=Cache.Size.
					String attribute = method.getName().startsWith("is") ? method.getName().substring(2)
							: method.getName().substring(3);
					try {
						Object value = method.invoke(mbean);
						values.put(entry.getKey().getKeyPropertyListString() + "." + attribute,
								new String[] {String.valueOf(value)});
					} catch (Exception ex) {
						// A getter that throws only leaves its attribute out of the result.
						logger.trace("ServiceMBeanServerImpl.getServiceMBeanParameterHandler: {}.{}", ex,
								entry.getKey(), attribute);
					}
				}
			}
		}
		return new MapParameterHandler(values);
	}

	/**
	 * @return "key=value,...,name=service name" of the MBean
	 */
	private static String keyValues(ServiceMBean mbean) {
		// Example: key values {"type=cache"} and service name Cache give type=cache,name=Cache,
		// and no key values give name=Cache.
		StringBuilder result = new StringBuilder();
		String[] keyValues = mbean.getKeyValues();
		if (keyValues != null) {
			for (String keyValue : keyValues) {
				if (result.length() > 0) {
					result.append(',');
				}
				result.append(keyValue);
			}
		}
		if (result.length() > 0) {
			result.append(',');
		}
		String name = mbean.getServiceName();
		if (name == null || name.length() == 0) {
			name = mbean.getClass().getSimpleName();
		}
		// A name holding a comma, equals sign, colon, quote, asterisk, question mark or newline is
		// quoted, e.g. a,b becomes "a,b" with the quotes.
		boolean quote = false;
		for (char c : ",=:\"*?\n".toCharArray()) {
			quote |= name.indexOf(c) >= 0;
		}
		result.append("name=").append(quote ? ObjectName.quote(name) : name);
		return result.toString();
	}

	private void register(Object mbean, String keyValues) {
		try {
			ObjectName name = new ObjectName(DOMAIN + ":" + keyValues);
			// Dropping any MBean already under this name lets a service register again under the
			// same name instead of failing because the name is taken.
			unregister(name);
			Object object = mbean;
			// Without a matching interface the object is registered as is, and the MBean server
			// applies its own compliance rules; a failure is only logged.
			Class<?> mbeanInterface = findMBeanInterface(mbean.getClass());
			if (mbeanInterface != null) {
				object = wrap(mbean, mbeanInterface);
			}
			getMbeanServer().registerMBean(object, name);
			registered.put(name, mbean);
		} catch (Exception ex) {
			logger.warn("ServiceMBeanServerImpl.register: {} not registered: {}", keyValues, ex.toString());
		}
	}

	@SuppressWarnings("unchecked")
	private static <T> StandardMBean wrap(Object mbean, Class<T> mbeanInterface) throws Exception {
		// The last argument makes it an MXBean when the interface name ends with MXBean; the
		// unchecked cast fits the constructor's shared type parameter.
		return new StandardMBean((T) mbean, mbeanInterface, mbeanInterface.getName().endsWith("MXBean"));
	}

	private void unregister(ObjectName name) {
		registered.remove(name);
		try {
			if (getMbeanServer().isRegistered(name)) {
				getMbeanServer().unregisterMBean(name);
			}
		} catch (Exception ex) {
			logger.warn("ServiceMBeanServerImpl.unregister: {}: {}", name, ex.toString());
		}
	}

	/**
	 * @return the interface "&lt;class name&gt;MBean" of the class or a superclass, else the first
	 *         interface whose name ends with "MXBean" or "MBean"; null if there is none
	 */
	private static Class<?> findMBeanInterface(Class<?> type) {
		// The standard naming pattern comes first, checked up the class chain, e.g. class Cache
		// implementing CacheMBean.
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			for (Class<?> intf : c.getInterfaces()) {
				if (intf.getSimpleName().equals(c.getSimpleName() + "MBean")) {
					return intf;
				}
			}
		}
		for (Class<?> intf : allInterfaces(type)) {
			if (intf.getSimpleName().endsWith("MXBean")) {
				return intf;
			}
		}
		for (Class<?> intf : allInterfaces(type)) {
			if (intf.getSimpleName().endsWith("MBean")) {
				return intf;
			}
		}
		return null;
	}

	/**
	 * @return the attribute getters declared by the MBean interfaces of the object
	 */
	private static List<Method> getterMethods(Object mbean) {
		List<Method> result = new ArrayList<Method>();
		// MXBean interfaces pass too, since their names also end with MBean; the getters of
		// ServiceMBean itself are skipped.
		for (Class<?> intf : allInterfaces(mbean.getClass())) {
			if (!intf.getSimpleName().endsWith("MBean")) {
				continue;
			}
			for (Method method : intf.getMethods()) {
				String name = method.getName();
				if (method.getParameterTypes().length == 0 && method.getReturnType() != void.class
						&& (name.startsWith("get") && name.length() > 3 || name.startsWith("is") && name.length() > 2)
						&& method.getDeclaringClass() != ServiceMBean.class) {
					result.add(method);
				}
			}
		}
		return result;
	}

	private static Set<Class<?>> allInterfaces(Class<?> type) {
		Set<Class<?>> result = new LinkedHashSet<Class<?>>();
		// Collects each class's interfaces and their superinterfaces depth first, then the
		// superclass's; the set drops repeats and stops the recursion.
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			addInterfaces(c.getInterfaces(), result);
		}
		return result;
	}

	private static void addInterfaces(Class<?>[] interfaces, Set<Class<?>> result) {
		for (Class<?> intf : interfaces) {
			if (result.add(intf)) {
				addInterfaces(intf.getInterfaces(), result);
			}
		}
	}
}
