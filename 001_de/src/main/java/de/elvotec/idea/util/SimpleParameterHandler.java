package de.elvotec.idea.util;

/**
 * Base of read-only parameter handlers: setting or removing a parameter throws
 * UnsupportedOperationException unless a subclass allows it.
 */
public abstract class SimpleParameterHandler extends AbstractParameterHandler {

	private static final long serialVersionUID = 1L;

	@Override
	public ParameterHandlerConstants.ParameterHandlerType getType() {
		return ParameterHandlerConstants.ParameterHandlerType.SIMPLE;
	}

	@Override
	public String[] setParameter(String key, String[] values) {
		// Throws before anything is changed.
		throw new UnsupportedOperationException("read-only parameter handler: " + key);
	}

	@Override
	public String[] removeParameter(String key) {
		throw new UnsupportedOperationException("read-only parameter handler: " + key);
	}

	@Override
	public boolean isReadOnlyFlag(String key) {
		// Every key reports read-only, in line with setParameter and removeParameter always
		// throwing.
		return true;
	}
}
