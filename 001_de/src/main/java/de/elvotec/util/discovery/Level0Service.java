package de.elvotec.util.discovery;

/**
 * A service of start level 0: it needs neither other services nor configuration, so it gets a
 * plain {@link #init()}.
 */
public abstract class Level0Service extends DefaultService {

	@Override
	public void init(ServiceInitContext initcontext) {
		super.init(initcontext);
		// Called after super.init, so the base class has taken the context before the subclass
		// sets up.
		init();
	}

	/**
	 * Sets up the service.
	 */
	public void init() {
	}
}
