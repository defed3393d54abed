package de.elvotec.dbaccess.helper;

/**
 * Marker for visitors walking over objects; an object accepts a visitor with
 * <code>acceptVisitor(Visitor)</code> and calls the visitor's method for its own kind.
 */
public interface Visitor {
}
