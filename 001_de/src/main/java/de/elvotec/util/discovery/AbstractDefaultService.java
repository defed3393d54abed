package de.elvotec.util.discovery;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the services: keeps the sub-services added in {@link #init(ServiceInitContext)} and passes
 * each life-cycle call on to them (stop and destroy in reverse order).
 */
public abstract class AbstractDefaultService implements Service {

	private final List<SubService> subServices = new ArrayList<SubService>();

	private volatile boolean started;

	/**
	 * Initializes the sub-service and lets it follow this service's life cycle.
	 */
	protected void add(ServiceInitContext initcontext, SubService subService) {
		// Init runs first; if it throws, the sub-service is never added.
		subService.init(initcontext);
		synchronized (subServices) {
			subServices.add(subService);
		}
	}

	/**
	 * @return a copy of the sub-services in the order they were added
	 */
	protected List<SubService> getSubServices() {
		synchronized (subServices) {
			return new ArrayList<SubService>(subServices);
		}
	}

	/**
	 * @return true between {@link #start()} and {@link #stop()}
	 */
	public boolean isStarted() {
		return started;
	}

	@Override
	public void init(ServiceInitContext initcontext) {
	}

	@Override
	public void config(ServiceConfigContext context) {
		for (SubService subService : getSubServices()) {
			subService.config(context);
		}
	}

	@Override
	public void reconfig(ServiceConfiguration context) {
		for (SubService subService : getSubServices()) {
			subService.reconfig(context);
		}
	}

	@Override
	public void start() {
		for (SubService subService : getSubServices()) {
			subService.start();
		}
		// Set only after every sub-service started; a failing one leaves it false.
		started = true;
	}

	@Override
	public void stop() {
		// Cleared before the sub-services stop, so isStarted is already false meanwhile.
		started = false;
		List<SubService> list = getSubServices();
		// Reverse order: the last one added stops first.
		for (int i = list.size() - 1; i >= 0; i--) {
			list.get(i).stop();
		}
	}

	@Override
	public void destroy() {
		List<SubService> list = getSubServices();
		for (int i = list.size() - 1; i >= 0; i--) {
			list.get(i).destroy();
		}
		synchronized (subServices) {
			// Emptied after destroy, so a new init starts with no sub-services.
			subServices.clear();
		}
	}
}
