package de.elvotec.common.util;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a member that is called by reflection only, naming the caller that calls it, so it is
 * not taken for unused.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD, ElementType.CONSTRUCTOR, ElementType.TYPE, ElementType.FIELD })
public @interface ReflectionMarker {

	/**
	 * @return the caller, e.g. "InlineFunctionResult.invoke"
	 */
	String caller();
}
