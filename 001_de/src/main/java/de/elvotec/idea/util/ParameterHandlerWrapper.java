package de.elvotec.idea.util;

/**
 * A parameter handler that wraps another one.
 */
public interface ParameterHandlerWrapper {

	/**
	 * @return the wrapped handler
	 */
	ParameterHandler getParameterHandler();
}
