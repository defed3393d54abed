package de.elvotec.common.revision;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Version-control revision and build name of a class, kept in the class file so that a patch
 * tool can read which revision of each class is installed.
 */
@Documented
@Retention(RetentionPolicy.CLASS)
@Target({ElementType.TYPE, ElementType.PACKAGE})
public @interface RevisionInfo {

	/** the revision keyword, such as "$Revision: 1 $" */
	String revision();

	/** the build name keyword, such as "$Name: 16.0 $" */
	String name();
}
