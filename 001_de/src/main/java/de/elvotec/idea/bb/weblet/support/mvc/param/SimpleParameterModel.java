/*
 * Holds named parameter objects for SimpleParameterView in the order they were first added, which
 * is the order they are rendered in. As an LSModel it lives in the session under the controller's
 * model key.
 */
package de.elvotec.idea.bb.weblet.support.mvc.param;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.weblet.support.mvc.LSModel;

import java.util.Set;

import org.apache.commons.collections.map.ListOrderedMap;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class SimpleParameterModel
        implements LSModel {

    /* ----------------------------------------------------------------------- */
    /* attributes                                                              */
    /* ----------------------------------------------------------------------- */

    private static final long serialVersionUID = 1l;

    /** Parameters in insertion order. */
    private ListOrderedMap parameterMap;

    /* ----------------------------------------------------------------------- */
    /* methods                                                                 */
    /* ----------------------------------------------------------------------- */

    public SimpleParameterModel() {
        this.parameterMap = new ListOrderedMap();
    }

    public void addParameter(String name, SimpleParameterObject value) {
        // Adding an existing name replaces its value but keeps its original position, as
        // ListOrderedMap does; an unknown name in getParameterValue gives null.
        this.parameterMap.put(name, value);
    }

    public SimpleParameterObject getParameterValue(String name) {
        return (SimpleParameterObject) this.parameterMap.get(name);
    }

    /**
     * Returns the map's key view, ordered by insertion and backed by the map rather than a copy.
     */
    public Set<String> getParameterNames() {
        return this.parameterMap.keySet();
    }

    public void removeParameter(String name) {
        this.parameterMap.remove(name);
    }
}
