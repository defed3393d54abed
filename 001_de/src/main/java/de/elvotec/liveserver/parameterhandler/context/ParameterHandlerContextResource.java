/*
 * Is bound by ParameterHandlerContextKey.init under the key's major key. When the binder unbinds
 * it, it removes that context key's handlers from the manager. It does nothing if the manager is
 * not yet initialized or has already been destroyed.
 */
package de.elvotec.liveserver.parameterhandler.context;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.util.bind.ResourceBindable;

@RevisionInfo(revision = "$Revision: 68411 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ParameterHandlerContextResource implements ResourceBindable {

    private ParameterHandlerContextKey parameterHandlerContextKey;

    public ParameterHandlerContextResource(ParameterHandlerContextKey parameterHandlerContextKey) {
        this.parameterHandlerContextKey = parameterHandlerContextKey;
    }

    @Override
    public void unbind() {
        if (ParameterHandlerContextManager.getInstance() != null) {
            ParameterHandlerContextManager.getInstance().remove(parameterHandlerContextKey);
        }
    }
}
