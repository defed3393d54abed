package de.elvotec.util.bind;

/**
 * A resource bound to a key (a session, a thread, ...) by the {@link ResourceBinder}; it is
 * released when the key is unbound.
 */
public interface ResourceBindable {

	/**
	 * Releases the resource.
	 */
	void unbind();

	/**
	 * @return the kind of the resource
	 */
	default ResourceBinderConstants.BindableType getType() {
		// Resources that don't override this are picked as OTHER.
		return ResourceBinderConstants.BindableType.OTHER;
	}
}
