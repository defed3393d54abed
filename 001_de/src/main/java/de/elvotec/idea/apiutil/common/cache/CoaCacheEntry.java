package de.elvotec.idea.apiutil.common.cache;

import de.elvotec.api.exception.CoaCacheException;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.Visitor;
import de.elvotec.mlsupport.dom.support.XmlViewable;
import de.elvotec.mlsupport.dom.support.XmlViewableVisitor;

/**
 * Coa cache entry implementation.
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class CoaCacheEntry implements XmlViewable {

    /**
     * An entry can hold a fetch failure next to its object, so the failure can be rethrown on
     * lookup.
     */
    private final CoaCacheException exception;

    private final Object object;


    /**
     * Constructor.
     *
     * @param exception may be null
     * @param object    may be null
     */
    public CoaCacheEntry(CoaCacheException exception, Object object) {
        this.exception = exception;
        this.object = object;
    }


    /**
     * Get the encapsulated exception.
     *
     * @return exception
     */
    public CoaCacheException getException() {
        return exception;
    }


    /**
     * Get the encapsulated object.
     *
     * @return object
     */
    public Object getObject() {
        return object;
    }


    /**
     * The visitor must be an XmlViewableVisitor, or the cast fails.
     */
    @Override
    public Object acceptVisitor(Visitor visitor) {
        XmlViewableVisitor viewableVisitor = (XmlViewableVisitor) visitor;
        return viewableVisitor.visitCoaCacheEntry(this);
    }
}
