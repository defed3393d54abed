/*
 * Forwards every ParameterHandler call unchanged to one inner handler held in a field, so a
 * subclass can override single methods and keep the rest. The inner handler can be swapped at run
 * time through setParameterHandler, and later calls go to the new one. Only getType and toString
 * add behaviour: an optional type set with setType takes the place of the inner handler's type,
 * and toString wraps the inner handler's text.
 */
package de.elvotec.idea.util;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Parameter handler that hands every call on to a wrapped handler, which can be exchanged.
 * Subclasses change single calls.
 */
public class WrappedParameterHandler implements ParameterHandler, ParameterHandlerWrapper, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The handler every call goes to. It must be non-null by the time a forwarded method runs, or
	 * that call throws NullPointerException. As an instance field it is serialized with the
	 * wrapper, so serialization only succeeds if its runtime class is serializable.
	 */
	private ParameterHandler parameterHandler;

	/** Type reported instead of the wrapped handler's type; null reports the wrapped one. */
	private ParameterHandlerConstants.ParameterHandlerType type;

	/**
	 * No check for null here, so the handler may also be given later through setParameterHandler,
	 * before first use.
	 */
	public WrappedParameterHandler(ParameterHandler parameterHandler) {
		this.parameterHandler = parameterHandler;
	}

	@Override
	public ParameterHandler getParameterHandler() {
		return parameterHandler;
	}

	/**
	 * Swaps the target of all later calls. A type set with setType stays in force across the swap,
	 * since the two fields are independent.
	 */
	public void setParameterHandler(ParameterHandler parameterHandler) {
		this.parameterHandler = parameterHandler;
	}

	@Override
	public String getName() {
		return parameterHandler.getName();
	}

	@Override
	public ParameterHandlerConstants.ParameterHandlerType getType() {
		// Example: after setType(T) this returns T whatever the inner handler reports; after
		// setType(null) it returns the inner handler's type again.
		return type != null ? type : parameterHandler.getType();
	}

	public void setType(ParameterHandlerConstants.ParameterHandlerType type) {
		this.type = type;
	}

	@Override
	public String[] getParameterValues(String key) {
		return parameterHandler.getParameterValues(key);
	}

	@Override
	public String[] getParameterValuesDecrypted(String key) {
		return parameterHandler.getParameterValuesDecrypted(key);
	}

	@Override
	public String getParameter(String key) {
		return parameterHandler.getParameter(key);
	}

	@Override
	public String getParameter(String key, int index) {
		return parameterHandler.getParameter(key, index);
	}

	@Override
	public String getParameterDecrypted(String key) {
		return parameterHandler.getParameterDecrypted(key);
	}

	@Override
	public int getValueCount(String key) {
		return parameterHandler.getValueCount(key);
	}

	@Override
	public Map<String, String[]> getParameters() {
		return parameterHandler.getParameters();
	}

	/**
	 * All setters, adders and removers below return whatever the inner handler returns, with no
	 * copy or change, so the wrapper keeps no parameter state of its own.
	 */
	@Override
	public String[] setParameter(String key, String[] values) {
		return parameterHandler.setParameter(key, values);
	}

	@Override
	public String[] setParameter(String key, String value) {
		return parameterHandler.setParameter(key, value);
	}

	@Override
	public String[] setParameter(String key, String value, int index) {
		return parameterHandler.setParameter(key, value, index);
	}

	@Override
	public String[] addParameter(String key, String value) {
		return parameterHandler.addParameter(key, value);
	}

	@Override
	public String[] addParameter(String key, String value, int index) {
		return parameterHandler.addParameter(key, value, index);
	}

	@Override
	public String[] addParameter(String key, String value, boolean allowDuplicateValues) {
		return parameterHandler.addParameter(key, value, allowDuplicateValues);
	}

	@Override
	public String[] addParameter(String key, String value, boolean allowDuplicateValues, int index) {
		return parameterHandler.addParameter(key, value, allowDuplicateValues, index);
	}

	@Override
	public String concatParameter(String key, String value) {
		return parameterHandler.concatParameter(key, value);
	}

	@Override
	public String[] concatParameter(String key, String value, int index) {
		return parameterHandler.concatParameter(key, value, index);
	}

	@Override
	public String increaseParameter(String key, int step) {
		return parameterHandler.increaseParameter(key, step);
	}

	@Override
	public String[] increaseParameter(String key, int step, int index) {
		return parameterHandler.increaseParameter(key, step, index);
	}

	@Override
	public String[] removeParameter(String key) {
		return parameterHandler.removeParameter(key);
	}

	@Override
	public String[] removeParameter(String key, int index) {
		return parameterHandler.removeParameter(key, index);
	}

	@Override
	public String[] removeParameterValue(String key, String[] values) {
		return parameterHandler.removeParameterValue(key, values);
	}

	@Override
	public void removeAttribute(String key) {
		parameterHandler.removeAttribute(key);
	}

	@Override
	public void cleanUpParameter(String key) {
		parameterHandler.cleanUpParameter(key);
	}

	@Override
	public List<String> getChildren(String name) {
		return parameterHandler.getChildren(name);
	}

	@Override
	public boolean hasChildren(String name) {
		return parameterHandler.hasChildren(name);
	}

	@Override
	public boolean isPasswordFlag(String key) {
		return parameterHandler.isPasswordFlag(key);
	}

	@Override
	public void setPasswordFlag(String key, boolean passwordFlag) {
		parameterHandler.setPasswordFlag(key, passwordFlag);
	}

	@Override
	public boolean isReadOnlyFlag(String key) {
		return parameterHandler.isReadOnlyFlag(key);
	}

	@Override
	public void setReadOnlyFlag(String key, boolean readOnlyFlag) {
		parameterHandler.setReadOnlyFlag(key, readOnlyFlag);
	}

	@Override
	public boolean isPersistentFlag(String key) {
		return parameterHandler.isPersistentFlag(key);
	}

	@Override
	public void setPersistentFlag(String key, boolean persistentFlag) {
		parameterHandler.setPersistentFlag(key, persistentFlag);
	}

	@Override
	public boolean hasMetadata(String key) {
		return parameterHandler.hasMetadata(key);
	}

	@Override
	public long size() {
		return parameterHandler.size();
	}

	/**
	 * The iterator comes straight from the inner handler, so it walks the handler current at the
	 * time of this call, not one swapped in later.
	 */
	@Override
	public Iterator<String> iterator() {
		return parameterHandler.iterator();
	}

	@Override
	public String toString() {
		// A null inner handler prints as "Wrapped[null]", and nested wrappers give
		// "Wrapped[Wrapped[...]]".
		return "Wrapped[" + parameterHandler + "]";
	}
}
