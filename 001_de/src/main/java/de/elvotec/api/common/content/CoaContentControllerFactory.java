package de.elvotec.api.common.content;

import de.elvotec.xmaps.apiutil.common.content.CoaContentControllerFactoryInternal;

/**
 * Hands out content controllers. The flags select the wrappers of a controller; a controller
 * reports its flags with {@link CoaContentController#getControllerTypeFlags()}.
 */
public final class CoaContentControllerFactory {

	/** contents are read and written without versions */
	public static final int CONTROLLER_NOVERSION = 0x1;

	/** the controller and the contents it returns are read only */
	public static final int CONTROLLER_READONLY = 0x2;

	/** the content constraints are checked for the session */
	public static final int CONTROLLER_RESPECT_CONTENTCONSTRAINTS = 0x4;

	/** attributes are read through a proxy */
	public static final int CONTROLLER_USE_ATTRIBUTE_PROXY = 0x8;

	/** single contents are read through the object cache */
	public static final int CONTROLLER_CACHE_ON_READ = 0x10;

	/** content pages are read with the object cache */
	public static final int CONTROLLER_CACHE_ON_ITERATOR = 0x20;

	/**
	 * Only static methods; no instances.
	 */
	private CoaContentControllerFactory() {
	}

	/**
	 * @return the default content controller
	 */
	public static CoaContentController getCoaContentController() {
		// Both methods delegate to CoaContentControllerFactoryInternal, which decides the
		// controller returned.
		return CoaContentControllerFactoryInternal.getCoaContentController();
	}

	/**
	 * @param flags the CONTROLLER_* flags of the wanted controller
	 * @return a content controller with these flags
	 */
	public static CoaContentController getCoaContentController(int flags) {
		// Flags are bits and combine with |, e.g. CONTROLLER_READONLY | CONTROLLER_CACHE_ON_READ =
		// 0x12.
		return CoaContentControllerFactoryInternal.getCoaContentController(flags);
	}
}
