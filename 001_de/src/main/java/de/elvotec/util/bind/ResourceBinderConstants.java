package de.elvotec.util.bind;

/**
 * Constants of the {@link ResourceBinder}.
 */
public interface ResourceBinderConstants {

	/**
	 * The kinds of bound resources, so that the resources of one kind can be picked from those
	 * bound to a key.
	 */
	enum BindableType {
		/** the thread parameter handler of the session thread values */
		SESSIONTHREADVALUES,
		/** a dependency of the current request (see RequestDependencyResource) */
		REQUESTDEPENDENCY,
		/** any other resource */
		OTHER
	}
}
