package de.elvotec.idea.util;

/**
 * Constants of the parameter handlers.
 */
public interface ParameterHandlerConstants {

	/** Separator of the parts of a parameter name (a path such as "a.b.c"). */
	String PATH_SEPARATOR = ".";

	/**
	 * The kinds of parameter handlers.
	 */
	enum ParameterHandlerType {
		/**
		 * ordinal() follows the declaration order, so inserting a constant renumbers all constants
		 * after it.
		 */
		SIMPLE, MAP, PROXY, WRAPPED, SYNCHRONIZED, ELEMENT, CONTENT, LOCALEPOLICYCONTENT, CACHENTRYVALUE, CONTEXTHANDLER,
		COOKIE, IOLETREQUEST, WEBLETREQUEST, PORTALINSTANCE, REGISTRY, REGISTRYSIMPLEWRITE, SESSION, SESSIONDATA, SESSIONVALUE,
		TAGAGGREGATION, USER, USERGROUP, VALUECONTEXT, JXPATH
	}
}
