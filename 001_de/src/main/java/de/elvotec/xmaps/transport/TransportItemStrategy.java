package de.elvotec.xmaps.transport;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.base.Session;

/**
 * A strategy does the actual writing or reading of an item; the item passes itself in, so one
 * strategy can serve many item types.
 */
@RevisionInfo(name = "$Name: 16.0.0.687_201612052302 $", revision = "$Revision: 68093 $")
public interface TransportItemStrategy {

   /**
    * @param session    The current session
    * @param transportItem The transport item
    * @param context    The context
    */
   void exportItem(Session session, TransportItem transportItem, TransportItemContext context);

   /**
    * @param rexSession The current session
    * @param transportItem   The corresponding transport item
    * @param context    The transport item context
    * @return a transport item import result
    */
   TransportItemImportResult importItem(Session rexSession, TransportItem transportItem, TransportItemContext context);
}
