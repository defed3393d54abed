/*
 * Names the request parameter that carries a persistent action, and the action value used after a
 * delete.
 */
package de.elvotec.idea.bb.weblet;

import de.elvotec.common.revision.RevisionInfo;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class AttributeEditorAdapterConstants {

    public static final String PARAM_PERSISTENT_ACTION = "persistent.action";
    public static final String ACTION_AFTER_DELETE = "delete";
}
