package de.elvotec.util.discovery;

import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the running services and starts them level by level: first every service is created by
 * class name (so a service can find one of a later level, not yet started), then per level
 * {@link Service#init(ServiceInitContext)}, {@link Service#config(ServiceConfigContext)}
 * and {@link Service#start()} run on every service of the level. A service whose class can't be
 * loaded or created, or which fails in one of these steps, is logged and left out; the others go on.
 */
public class DiscoverSingleton {

	private static final Logger logger = LoggerFactory.getLogger(LoggerConstants.FRAMEWORK);

	/** The services of the last start, for contexts that were made without services. */
	private static volatile DiscoverSingleton running;

	/**
	 * One service of the service list: its name, the class that implements it and its start level.
	 */
	public static class ServiceEntry {
		private final String name;
		private final String className;
		private final int level;

		public ServiceEntry(String name, String className, int level) {
			this.name = name;
			this.className = className;
			this.level = level;
		}

		public String getName() {
			return name;
		}

		public String getClassName() {
			return className;
		}

		public int getLevel() {
			return level;
		}
	}

	/** A running service under its name. */
	private static class Running {
		private final String name;
		private final Service service;

		Running(String name, Service service) {
			this.name = name;
			this.service = service;
		}
	}

	/** Running services in start order. */
	private final List<Running> services = new CopyOnWriteArrayList<Running>();

	/** Services handed over with {@link #startUp(String, Service)} before the start finished. */
	private final Map<String, Service> pending = new LinkedHashMap<String, Service>();

	private volatile int currentLevel = -1;

	private volatile boolean startFinished;

	private ServiceInitContext initContext;

	private ServiceConfigContext configContext;

	/**
	 * @return the service list of {@link SingletonEnum} (services handed over at run time excluded)
	 */
	public static List<ServiceEntry> getServiceList() {
		List<ServiceEntry> result = new ArrayList<ServiceEntry>();
		for (SingletonEnum entry : SingletonEnum.values()) {
			if (entry.getLevel() != SingletonEnum.LEVEL_X) {
				result.add(new ServiceEntry(entry.name(), entry.getClassName(), entry.getLevel()));
			}
		}
		return result;
	}

	/**
	 * @return the services of the last start; an empty holder when nothing was started
	 */
	static DiscoverSingleton getRunning() {
		DiscoverSingleton result = running;
		// A fresh holder, not stored: lookups on it find no service.
		return result != null ? result : new DiscoverSingleton();
	}

	/**
	 * @return the running service of the given name, or null
	 */
	public Service get(SingletonEnum name) {
		return get(name.name());
	}

	/**
	 * @return the running service of the given name, or null (same as {@link #get(SingletonEnum)})
	 */
	public Service find(SingletonEnum name) {
		return get(name.name());
	}

	/**
	 * @return the running service of the given name, or null
	 */
	public Service get(String name) {
		for (Running entry : services) {
			// If two entries share a name, the first in start order wins.
			if (entry.name.equals(name)) {
				return entry.service;
			}
		}
		return null;
	}

	/**
	 * @return the first running service (in start order) that is, extends or implements the type, or null
	 */
	public <T> T get(Class<T> type) {
		// Several services may match; the earliest in the list wins.
		for (Running entry : services) {
			if (type.isInstance(entry.service)) {
				return type.cast(entry.service);
			}
		}
		return null;
	}

	/**
	 * @return the names of the running services in start order
	 */
	public List<String> getServiceNames() {
		List<String> result = new ArrayList<String>();
		for (Running entry : services) {
			result.add(entry.name);
		}
		return result;
	}

	/**
	 * @return the level being started or, after the start, the highest level; -1 before the start
	 */
	public int getCurrentLevel() {
		return currentLevel;
	}

	/**
	 * Starts the given services level by level (levels ascending, within a level in list order).
	 *
	 * @return the names of the services that run afterwards, in start order
	 */
	public synchronized List<String> start(List<ServiceEntry> entries, ServiceInitContext initcontext,
			ServiceConfigContext context) {
		this.initContext = initcontext;
		this.configContext = context;
		// Published before any service is created, so code run during the start reaches this
		// holder.
		running = this;

		TreeSet<Integer> levels = new TreeSet<Integer>();
		for (ServiceEntry entry : entries) {
			// Negative levels are never created or started.
			if (entry.getLevel() >= 0) {
				levels.add(entry.getLevel());
			}
		}
		// all services are created first, so a service finds those of later levels (not yet started)
		Map<Integer, List<Running>> createdByLevel = new LinkedHashMap<Integer, List<Running>>();
		for (Integer level : levels) {
			List<Running> created = new ArrayList<Running>();
			for (ServiceEntry entry : entries) {
				if (entry.getLevel() == level) {
					Service service = create(entry);
					if (service != null) {
						created.add(new Running(entry.getName(), service));
					}
				}
			}
			// Listed as soon as created: get finds services of later levels before their init.
			services.addAll(created);
			createdByLevel.put(level, created);
		}
		for (Integer level : levels) {
			// Left at the last level after the loop.
			currentLevel = level;
			startLevel(createdByLevel.get(level), initcontext, context);
			logger.info("DiscoverSingleton.start: level {} caller {}: {} service(s) running: {}", level,
					context.getCaller(), services.size(), getServiceNames());
		}
		// Set under the same lock as startUp, so every handed-over service is either pending here
		// or started at once, never lost.
		startFinished = true;

		// services handed over before the start finished
		List<Running> handedOver = new ArrayList<Running>();
		// In hand-over order; a second hand-over under the same name replaced the first.
		for (Map.Entry<String, Service> entry : pending.entrySet()) {
			handedOver.add(new Running(entry.getKey(), entry.getValue()));
		}
		pending.clear();
		// The handed-over services form one more level after the highest.
		startLevel(handedOver, initcontext, context);
		return getServiceNames();
	}

	/**
	 * Starts a service that is handed over at run time (e.g. by a servlet filter): at once when the
	 * start has finished, else at its end.
	 */
	public synchronized void startUp(String name, Service service) {
		if (startFinished) {
			startLevel(Collections.singletonList(new Running(name, service)), initContext, configContext);
		} else {
			pending.put(name, service);
		}
	}

	/**
	 * Passes the changed configuration on to all running services in start order.
	 */
	public void reconfig(ServiceConfiguration configuration) {
		// Not synchronized: it walks a snapshot of the copy-on-write list, so a concurrent start
		// or shutdown can't break the loop.
		for (Running entry : services) {
			try {
				entry.service.reconfig(configuration);
			} catch (Throwable ex) {
				logger.error("DiscoverSingleton.reconfig: service {} failed", ex, entry.name);
			}
		}
	}

	/**
	 * Stops, then destroys all running services in reverse start order.
	 */
	public synchronized void shutdown() {
		List<Running> list = new ArrayList<Running>(services);
		Collections.reverse(list);
		for (Running entry : list) {
			try {
				entry.service.stop();
			} catch (Throwable ex) {
				logger.error("DiscoverSingleton.shutdown: stop of service {} failed", ex, entry.name);
			}
		}
		// the MBeans go with the MBean server, which is destroyed last (level 0)
		for (Running entry : list) {
			try {
				entry.service.destroy();
			} catch (Throwable ex) {
				logger.error("DiscoverSingleton.shutdown: destroy of service {} failed", ex, entry.name);
			}
		}
		services.clear();
		pending.clear();
		startFinished = false;
		currentLevel = -1;
		// Only cleared when no later start has replaced this holder.
		if (running == this) {
			running = null;
		}
	}

	/**
	 * Creates the service by its class name; null (logged in one line) when that fails.
	 */
	private Service create(ServiceEntry entry) {
		try {
			// The thread's context class loader first, the loader of this class when none is set.
			ClassLoader loader = Thread.currentThread().getContextClassLoader();
			if (loader == null) {
				loader = DiscoverSingleton.class.getClassLoader();
			}
			// Static initializers run here; their failures arrive as Errors and are caught below.
			Class<?> serviceClass = Class.forName(entry.getClassName(), true, loader);
			Object object = serviceClass.getDeclaredConstructor().newInstance();
			if (object instanceof Service) {
				return (Service) object;
			}
			logger.warn("DiscoverSingleton.create: service {} left out: {} is no service", entry.getName(),
					entry.getClassName());
		} catch (Throwable ex) {
			// Unwraps one level, e.g. the exception a constructor threw inside an
			// InvocationTargetException.
			Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
			logger.warn("DiscoverSingleton.create: service {} left out: class {} can not be created: {}",
					entry.getName(), entry.getClassName(), cause.toString());
		}
		return null;
	}

	/**
	 * Runs init, config and start on the services; each step on all of them before the next step.
	 * A service that fails is left out.
	 */
	private void startLevel(List<Running> created, ServiceInitContext initcontext, ServiceConfigContext context) {
		// registered first, so services of the same level find each other in config
		for (Running entry : created) {
			// Running has no equals, so only the same entry is skipped; start-list entries are
			// already listed, handed-over ones are added here.
			if (!services.contains(entry)) {
				services.add(entry);
			}
		}
		List<Running> list = new ArrayList<Running>(created);
		// Loop over a copy: leaveOut removes from list.
		for (Running entry : new ArrayList<Running>(list)) {
			try {
				entry.service.init(initcontext);
			} catch (Throwable ex) {
				leaveOut(list, entry, "init", ex);
			}
		}
		for (Running entry : new ArrayList<Running>(list)) {
			try {
				entry.service.config(context);
			} catch (Throwable ex) {
				leaveOut(list, entry, "config", ex);
			}
		}
		// Reset before reconfig, so one change causes one pass; the pass reaches every listed
		// service, those of later levels not yet initialized included.
		if (context.isReconfig()) {
			// a service changed the configuration during config: all services read it again
			context.setReconfig(false);
			reconfig(context);
		}
		// Found as soon as it is created, even before its own level started.
		ServiceMBeanServer mbeanServer = get(ServiceMBeanServer.class);
		for (Running entry : new ArrayList<Running>(list)) {
			try {
				entry.service.start();
			} catch (Throwable ex) {
				leaveOut(list, entry, "start", ex);
				// A service that failed to start gets no MBean.
				continue;
			}
			// The MBean server is not registered with itself.
			if (mbeanServer != null && entry.service != mbeanServer) {
				registerMBean(mbeanServer, entry.name, entry.service);
				// the sub-services of a service (caches, workers, ...) are managed as well
				if (entry.service instanceof AbstractDefaultService) {
					for (SubService subService : ((AbstractDefaultService) entry.service).getSubServices()) {
						registerMBean(mbeanServer, entry.name, subService);
					}
				}
			}
		}
	}

	private static void registerMBean(ServiceMBeanServer mbeanServer, String name, Object service) {
		try {
			if (service instanceof ServiceMBean) {
				mbeanServer.registerService((ServiceMBean) service);
			} else if (hasMBeanInterface(service.getClass())) {
				mbeanServer.registerService(service, serviceKeyValues(service));
			}
		} catch (Throwable ex) {
			logger.warn("DiscoverSingleton.start: MBean of service {} not registered: {}", name, ex.toString());
		}
	}

	/**
	 * @return the key properties of the MBean of a service that is no {@link ServiceMBean}: the
	 *         simple name of its class (as the thread monitor's dump reads them)
	 */
	private static String serviceKeyValues(Object service) {
		// E.g. "name=ResourceBinder" for that class.
		return "name=" + service.getClass().getSimpleName();
	}

	/**
	 * @return true when the class or a superclass implements an interface named "...MBean" or "...MXBean"
	 */
	private static boolean hasMBeanInterface(Class<?> type) {
		// getInterfaces gives only interfaces a class declares itself, so the superclasses are
		// walked too.
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			if (hasMBeanInterface(c.getInterfaces())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return true when one of the interfaces or of the interfaces they extend is named "...MBean" or "...MXBean"
	 */
	private static boolean hasMBeanInterface(Class<?>[] interfaces) {
		for (Class<?> intf : interfaces) {
			// Recurses into extended interfaces, so an interface extending an MBean interface
			// counts.
			if (intf.getSimpleName().endsWith("MBean") || intf.getSimpleName().endsWith("MXBean")
					|| hasMBeanInterface(intf.getInterfaces())) {
				return true;
			}
		}
		return false;
	}

	private void leaveOut(List<Running> list, Running entry, String step, Throwable ex) {
		logger.error("DiscoverSingleton.start: service {} left out: {} failed", ex, entry.name, step);
		// Removed from both lists: later steps skip it and get no longer finds it.
		list.remove(entry);
		services.remove(entry);
	}
}
