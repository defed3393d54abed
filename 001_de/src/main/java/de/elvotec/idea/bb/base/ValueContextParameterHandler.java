package de.elvotec.idea.bb.base;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.attr.AttributeConstants;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.ParameterHandlerConstants;
import de.elvotec.idea.util.SimpleParameterHandler;

/**
 * This is a ParameterHandler implementation backed by a Value Context.
 * 
 * Note that all methods (except {@link #getType()}) do not operate on the
 * Parameter Handler itself but on the underlying Value Context.
 * 
 */
@RevisionInfo(revision = "$Revision: 1.11 $", name = "$Name: 11.0.0.329_201201102318 $")
public class ValueContextParameterHandler extends SimpleParameterHandler {

	private static final long serialVersionUID = -1558809037244578683L;

	private ValueContext context;

	private AttributeConstants.Source source;

	/**
	 * Create ValueContext parameter handler for given VC.
	 * 
	 * @param context
	 *            VC to use
	 * @param source
	 *            - at which location is the handler are used
	 */
	public ValueContextParameterHandler(ValueContext context,
			AttributeConstants.Source source) {
		this.context = context;
		this.source = source;
	}

	@Override
	public ParameterHandlerConstants.ParameterHandlerType getType() {
		return ParameterHandlerConstants.ParameterHandlerType.VALUECONTEXT;
	}

	@Override
	public String[] getParameterValues(String key) {
		String[] result = null;
		if (context != null) {
			Object value = context.getValue(key);
			if (value != null) {
				// The value is wrapped in a one-element array; a missing context or key gives
				// null, not an empty array.
				result = new String[] { value.toString() };
			}
		}
		return result;
	}

	@Override
	public boolean isPasswordFlag(String key) {
		return false;
	}

	@Override
	public boolean isReadOnlyFlag(String key) {
		return false;
	}

	/**
	 * Reads the old value before removing it so it can be returned; without a context, nothing is
	 * removed and null is returned.
	 */
	@Override
	public String[] removeParameter(String key) {
		String[] result = getParameterValues(key);
		if (context != null) {
			context.removeValue(key);
		}
		return result;
	}

	@Override
	public String[] setParameter(String key, String[] values) {
		String[] result = getParameterValues(key);
		if (context != null) {
			// An empty or null array removes the key instead of storing an empty value.
			if (BasicStringTool.isStringArrayEmpty(values)) {
				context.removeValue(key);
			} else {
				// The context holds one value per key, so only the first element is stored and any
				// further values are dropped.
				context.putValue(key, values[0]);
			}
		}
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		// Equality and the hash depend only on the source, so two handlers over different value
		// contexts but with the same source are equal.
		if (getClass() != obj.getClass()) {
			return false;
		}
		final ValueContextParameterHandler other = (ValueContextParameterHandler) obj;
		if (this.source != other.source) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		int hash = 7;
		// Example: hash = 11 * 7 + source.hashCode() = 77 + source.hashCode(). A handler built
		// with a null source throws a NullPointerException here.
		hash = 11 * hash + this.source.hashCode();
		return hash;
	}
}
