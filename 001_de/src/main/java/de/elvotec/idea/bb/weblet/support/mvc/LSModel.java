/*
 * Marker type for models stored in the session; implementations must be Serializable.
 */
package de.elvotec.idea.bb.weblet.support.mvc;

import de.elvotec.common.revision.RevisionInfo;

import java.io.Serializable;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public interface LSModel
        extends Serializable {

}
