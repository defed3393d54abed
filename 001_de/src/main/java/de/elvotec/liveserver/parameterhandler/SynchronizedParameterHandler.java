/*
 * Wraps another parameter handler and forwards each call to it, serialising most calls on the
 * wrapper's own monitor so that concurrent users of the shared handler go through one lock. The
 * wrapper reports type SYNCHRONIZED and exposes the inner handler through ParameterHandlerWrapper,
 * which is how unwrapParameterHandler reaches it. Only calls routed through this wrapper are
 * serialised; code holding the inner handler directly does not take the lock.
 */
package de.elvotec.liveserver.parameterhandler;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.idea.util.ParameterHandlerConstants;
import de.elvotec.idea.util.ParameterHandlerImpl;
import de.elvotec.idea.util.ParameterHandlerWrapper;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

@RevisionInfo(revision = "$Revision: 61934 $", name = "$Name: 16.0.0.687_201612052302 $")
public class SynchronizedParameterHandler extends ParameterHandlerImpl implements ParameterHandlerWrapper {

	private static final long serialVersionUID = -7051147861123754928L;

	/**
	 * This is the delegate. getParameterHandler and setParameterHandler do not take the wrapper's
	 * lock.
	 */
	private ParameterHandler parameterHandler;

	/**
	 * The delegate must be non-null before any forwarded call, since every method dereferences it.
	 */
	public SynchronizedParameterHandler(ParameterHandler parameterHandler) {
		this.parameterHandler = parameterHandler;
	}

	@Override
	public ParameterHandler getParameterHandler() {
		return parameterHandler;
	}

	public void setParameterHandler(ParameterHandler parameterHandler) {
		this.parameterHandler = parameterHandler;
	}

	@Override
	public ParameterHandlerConstants.ParameterHandlerType getType() {
		// The type is fixed whatever the inner handler is, so type switches such as the one in
		// unwrapParameterHandler fall to their default wrapper branch.
		return ParameterHandlerConstants.ParameterHandlerType.SYNCHRONIZED;
	}

	@Override
	public synchronized int getValueCount(String string) {
		return parameterHandler.getValueCount(string);
	}

	@Override
	public synchronized String getParameter(String key, int index) {
		return parameterHandler.getParameter(key, index);
	}

	@Override
	public synchronized String getParameter(String key) {
		return parameterHandler.getParameter(key);
	}

	@Override
	public synchronized String getParameterDecrypted(String key) {
		return parameterHandler.getParameterDecrypted(key);
	}

	@Override
	public synchronized String[] getParameterValues(String key) {
		return parameterHandler.getParameterValues(key);
	}

	@Override
	public synchronized String[] getParameterValuesDecrypted(String key) {
		return parameterHandler.getParameterValuesDecrypted(key);
	}

	@Override
	public synchronized Map<String, String[]> getParameters() {
		// Only the call itself is locked; any use of the returned map happens after the lock is
		// released.
		return parameterHandler.getParameters();
	}

	@Override
	public synchronized Iterator<String> iterator() {
		// The lock covers only creating the delegate's iterator, not the later walk over it.
		return parameterHandler.iterator();
	}

	@Override
	public synchronized String[] setParameter(String key, String value, int index) {
		// Each mutator returns what the delegate returns and takes the same lock as the readers. A
		// single set is therefore atomic with respect to other wrapper calls, but a read followed
		// by a write is not.
		return parameterHandler.setParameter(key, value, index);
	}

	@Override
	public synchronized String[] setParameter(String key, String value) {
		return parameterHandler.setParameter(key, value);
	}

	@Override
	public synchronized String[] setParameter(String key, String[] values) {
		return parameterHandler.setParameter(key, values);
	}

	@Override
	public synchronized String[] addParameter(String key, String value, boolean check, int index) {
		return parameterHandler.addParameter(key, value, check, index);
	}

	@Override
	public synchronized String[] removeParameter(String key, int index) {
		return parameterHandler.removeParameter(key, index);
	}

	@Override
	public synchronized String[] removeParameter(String key) {
		return parameterHandler.removeParameter(key);
	}

	@Override
	public synchronized String[] removeParameterValue(String key, String[] values) {
		return parameterHandler.removeParameterValue(key, values);
	}

	@Override
	public synchronized void removeAttribute(String key) {
		parameterHandler.removeAttribute(key);
	}

	@Override
	public synchronized String[] increaseParameter(String name, int size, int radix) {
		return parameterHandler.increaseParameter(name, size, radix);
	}

	@Override
	public synchronized String concatParameter(String key, String value) {
		return parameterHandler.concatParameter(key, value);
	}

	@Override
	public synchronized String[] concatParameter(String key, String delim, int index) {
		return parameterHandler.concatParameter(key, delim, index);
	}

	@Override
	public synchronized boolean isReadOnlyFlag(String key) {
		return parameterHandler.isReadOnlyFlag(key);
	}

	@Override
	public synchronized void setReadOnlyFlag(String key, boolean flag) {
		parameterHandler.setReadOnlyFlag(key, flag);
	}

	@Override
	public synchronized boolean isPasswordFlag(String key) {
		return parameterHandler.isPasswordFlag(key);
	}

	@Override
	public synchronized void setPasswordFlag(String key, boolean flag) {
		parameterHandler.setPasswordFlag(key, flag);
	}

	@Override
	public synchronized void setPersistentFlag(String key, boolean flag) {
		parameterHandler.setPersistentFlag(key, flag);
	}

	@Override
	public synchronized boolean isPersistentFlag(String key) {
		return parameterHandler.isPersistentFlag(key);
	}

	@Override
	public synchronized void cleanUpParameter(String key) {
		parameterHandler.cleanUpParameter(key);
	}

	@Override
	public synchronized List<String> getChildren(String root) {
		return parameterHandler.getChildren(root);
	}

	@Override
	public synchronized boolean hasChildren(String parent) {
		return parameterHandler.hasChildren(parent);
	}

	@Override
	public synchronized String increaseParameter(String name, int radix) {
		return parameterHandler.increaseParameter(name, radix);
	}

	@Override
	public synchronized boolean equals(Object obj) {
		// Equality is delegated, so a wrapper equals whatever its inner handler equals, and the
		// comparison runs under the wrapper's lock.
		return parameterHandler.equals(obj);
	}

	@Override
	public int hashCode() {
		// Every wrapper hashes to 3, which stays consistent with the delegated equals whatever the
		// inner handler is. As a result, hash-based collections put every wrapper in the same
		// bucket.
		int hash = 3;
		return hash;
	}

	@Override
	public boolean hasMetadata(String key) {
		// Unlike the other forwarded parameter calls, hasMetadata runs without the wrapper's lock.
		return parameterHandler.hasMetadata(key);
	}

	@Override
	public synchronized long size() {
		return parameterHandler.size();
	}

}
