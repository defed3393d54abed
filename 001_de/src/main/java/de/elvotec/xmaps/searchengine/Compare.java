package de.elvotec.xmaps.searchengine;

import de.elvotec.common.revision.RevisionInfo;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Only annotated methods will be considered as comparison method. Comparison methods have to take no parameters and
 * have to return an object that implements Comparable.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@RevisionInfo(name = "$Name: 16.0.0.687_201612052302 $", revision = "$Revision: 61735 $")
public @interface Compare {
    /** The comparisonId is used to determine which comparision method has to be used. */
    String comparisonId();
}
