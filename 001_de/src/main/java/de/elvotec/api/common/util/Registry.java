package de.elvotec.api.common.util;

import de.elvotec.api.common.attribute.CoaAttribute;
import de.elvotec.idea.apiutil.common.util.RegistryImpl;

import java.util.Enumeration;

/**
 * Read access to the registry (the configuration attributes of the server) for the public API.
 */
public abstract class Registry {

	/**
	 * Made once when the class loads; every getInstance call returns this same RegistryImpl.
	 */
	private static final Registry INSTANCE = new RegistryImpl();

	/**
	 * @return the registry
	 */
	public static Registry getInstance() {
		return INSTANCE;
	}

	/**
	 * @return the attribute with the path ("a.b.c"), null if it is missing
	 */
	public abstract CoaAttribute getCoaAttribute(String path);

	/**
	 * @return the top level attributes
	 */
	public abstract Enumeration getCoaAttributeEnumeration();

	/**
	 * @return the attributes, with all levels if recursive
	 */
	public abstract Enumeration getCoaAttributeEnumeration(boolean recursive);
}
