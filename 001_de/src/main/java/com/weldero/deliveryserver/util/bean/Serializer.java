package com.weldero.deliveryserver.util.bean;

import de.elvotec.idea.util.ParameterHandler;

/**
 * Writes values of one type to parameters and reads them back (see {@link BeanSerializer}).
 *
 * @param <T> the value type
 */
public interface Serializer<T> {

	/**
	 * @return the value read from the parameter(s) at the path
	 */
	T deserialize(ParameterHandler ph, String path);

	/**
	 * Writes the value to the parameter(s) at the path.
	 */
	void serialize(ParameterHandler ph, String path, T value);
}
