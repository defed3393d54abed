/*
 * Holds two values of the same type, set once in the constructor and read through the getters. It
 * has no setters, equals or hashCode, so pairs compare by identity.
 */
package de.elvotec.util;

import de.elvotec.common.revision.RevisionInfo;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class Pair<T> {
    private T elementOne;
    private T elementTwo;

    public Pair(T elementOne, T elementTwo) {
        this.elementOne = elementOne;
        this.elementTwo = elementTwo;
    }

    public T getElementOne() {
        return elementOne;
    }

    public T getElementTwo() {
        return elementTwo;
    }
}
