/*
 * Discoverable DSHelper that creates UrlPlaceholderController instances, each call returning a new
 * controller.
 */
package de.elvotec.liveserver.placeholder;

import com.weldero.deliveryserver.dshelper.api.DSHelper;

import de.elvotec.common.revision.RevisionInfo;

@RevisionInfo(revision = "$Revision: 64564 $", name = "$Name: 16.0.0.687_201612052302 $")
public interface UrlPlaceholderControllerFactory extends DSHelper {

  UrlPlaceholderController newInstance();

}
