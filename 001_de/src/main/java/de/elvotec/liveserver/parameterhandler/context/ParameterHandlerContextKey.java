/*
 * Identifies one parameter context by a major and a minor string key. init registers a
 * ParameterHandlerContextResource under the major key with the global ResourceBinder, so that
 * unbinding that resource drops this key's stored handlers from the manager. When no binder
 * instance exists, init does nothing.
 */
package de.elvotec.liveserver.parameterhandler.context;

import com.weldero.deliveryserver.util.TwoLevelKey;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.util.bind.ResourceBinder;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ParameterHandlerContextKey extends TwoLevelKey<String, String> {

    private static final long serialVersionUID = 7368674998882127983L;

    public ParameterHandlerContextKey(String majorKey, String minorKey) {
        super(majorKey, minorKey);
    }

    public void init() {
        if (ResourceBinder.getInstance() != null) {
            ResourceBinder.getInstance().bind(getMajorKey(), new ParameterHandlerContextResource(this));
        }
    }
}
