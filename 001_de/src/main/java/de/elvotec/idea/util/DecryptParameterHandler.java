/*
 * Wraps a parameter handler so that value lookups return the wrapped handler's decrypted values
 * instead of its stored ones.
 */
package de.elvotec.idea.util;

/**
 * Parameter handler that gives the decrypted values of the wrapped handler.
 */
public class DecryptParameterHandler extends WrappedParameterHandler {

	private static final long serialVersionUID = 1L;

	public DecryptParameterHandler(ParameterHandler parameterHandler) {
		super(parameterHandler);
	}

	@Override
	public String[] getParameterValues(String key) {
		return getParameterHandler().getParameterValuesDecrypted(key);
	}

	@Override
	public String getParameter(String key) {
		return getParameterHandler().getParameterDecrypted(key);
	}

	@Override
	public String getParameter(String key, int index) {
		// Goes through the decrypted array, so an indexed value is decrypted too.
		String[] values = getParameterValues(key);
		// Returns null for an unknown key or an index out of range, e.g. index 2 on two values.
		return values != null && index >= 0 && index < values.length ? values[index] : null;
	}
}
