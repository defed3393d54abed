/*
 * Declares what a caller sets on an iolet request and reads back: the target iolet and method, one
 * value given as a serializable object or a DOM node, and named serializable parameters, which
 * come back typed, by prefix, as a string map or as their keys.
 */
package de.elvotec.api.app.io;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Node;

/**
 * The request handed to an iolet: the iolet name, the method (the iolet's do method without the
 * "do" prefix), one value and named parameters.
 */
public interface IoletRequest extends Serializable, Cloneable {

	void setIolet(String anIolet);

	String getIolet();

	void setMethod(String method);

	String getMethod();

	void setParameter(String aName, Serializable aValue);

	<T extends Serializable> T getParameter(String aName);

	Serializable removeParameter(String name);

	int getParameterAsInt(String aName);

	boolean getParameterAsBoolean(String aName, boolean defaultValue);

	Map<String, Serializable> getPrefixedValues(String aPrefix);

	Iterator<String> getParameterKeys(boolean filteredParameters);

	Enumeration<String> getParameterKeysEnumeration();

	Map<String, String> getParameterMap();

	void setValue(Serializable aValue);

	<T extends Serializable> T getValue();

	void setNodeValue(Node node);

	Node getNodeValue();

	Serializable getContextParameter();

	void setContextParameter(Serializable contextParameter);

	String getCaller();

	void setCaller(String caller);

	HttpServletRequest getHttpServletRequest();

	/**
	 * Overrides Object.clone with a public IoletRequest return type, so callers get a copy of the
	 * request without a cast.
	 */
	IoletRequest clone();
}
