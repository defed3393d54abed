package de.elvotec.idea.util;

/**
 * Base of parameter handlers that implement all access themselves; see
 * {@link AbstractParameterHandler} for the defaults.
 */
public abstract class ParameterHandlerImpl extends AbstractParameterHandler {

	/**
	 * Fixed serialVersionUID, since ParameterHandler is Serializable.
	 */
	private static final long serialVersionUID = 1L;
}
