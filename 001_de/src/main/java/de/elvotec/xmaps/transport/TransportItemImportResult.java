/*
 * Result type returned by transport item imports; its single accessor yields the list model of
 * interactive actions.
 */
package de.elvotec.xmaps.transport;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.xmaps.transport.gui.ListComponentModel;

@RevisionInfo(name = "$Name: 16.0.0.687_201612052302 $", revision = "$Revision: 61735 $")
public interface TransportItemImportResult {

	ListComponentModel getInteractiveActions();

}
