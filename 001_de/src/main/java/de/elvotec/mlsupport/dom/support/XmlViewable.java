package de.elvotec.mlsupport.dom.support;

import de.elvotec.dbaccess.helper.Visitor;

/**
 * An object that can be shown as XML: it accepts an {@link XmlViewableVisitor} (such as
 * {@link ToXmlNode} or {@link FromXmlNode}) and calls the visitor's method for its own kind.
 */
public interface XmlViewable {

    /**
     * Calls the method of the given visitor that handles this kind of object.
     *
     * @param visitor an {@link XmlViewableVisitor}
     * @param <T> the type the visitor's method returns
     * @return the result of the visitor's method
     */
    <T> T acceptVisitor(Visitor visitor);
}
