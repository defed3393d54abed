package de.elvotec.util.bind;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.cache.ons.ObjectNamingService;

/**
 * This class is wrapper to handle ONS bindings.
 */
@RevisionInfo(revision = "$Revision: 68411 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ONSResource implements ResourceBindable {

    /**
     * Name under which the object is bound in the object naming service.
     */
    private String onsKey;

    /**
     * Create new binding with given ONS name.
     * 
     * @param onsKey ONS name
     */
    public ONSResource(String onsKey) {
        this.onsKey = onsKey;
    }

    /**
     * Releases the binding under the key given at construction; each call unbinds that same key
     * again.
     */
    public void unbind() {
        ObjectNamingService.getInstance().unbind(onsKey);
    }
}
