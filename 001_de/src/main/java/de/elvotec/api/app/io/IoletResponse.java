/*
 * Declares the result an iolet hands back: one serializable value, named parameters, and the cache
 * dependencies and conditions gathered while the result was built.
 */
package de.elvotec.api.app.io;

import de.elvotec.api.common.cache.CoaCacheEntryCondition;
import de.elvotec.api.common.cache.CoaCacheEntryDependency;
import de.elvotec.api.common.connector.ConnectorResult;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Map;

/**
 * The answer of an iolet: one value, named parameters and the cache dependencies the iolet
 * collected while working.
 */
public interface IoletResponse extends Serializable {

	void setValue(Serializable aValue);

	<T extends Serializable> T getValue();

	boolean hasValue();

	void setParameter(String aName, Serializable aParam);

	<T extends Serializable> T getParameter(String aName);

	Enumeration<String> getParameterKeysEnumeration();

	Map<String, Serializable> getParameterTable();

	void addCoaCacheEntryDependency(CoaCacheEntryDependency coaDependency);

	void addCoaCacheEntryCondition(CoaCacheEntryCondition coaCondition);

	/**
	 * The two overloads take dependencies from a connector result or from another iolet response,
	 * so a response built from either can carry them on.
	 */
	void transferCacheDependencies(ConnectorResult connectorResult);

	void transferCacheDependencies(IoletResponse ioletResponse);
}
