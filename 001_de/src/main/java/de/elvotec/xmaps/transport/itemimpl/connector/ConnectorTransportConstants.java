package de.elvotec.xmaps.transport.itemimpl.connector;

import de.elvotec.common.revision.RevisionInfo;

/**
 * Constants for the connector transport items
 * 
 *
 */
@RevisionInfo(revision = "$Revision: 62545 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ConnectorTransportConstants {

   /**
    * Constants for the connector types
    */
   public final static String DATABASE_CONNECTOR_TYPE = "databaseConnector";
   /**
    * These values act as connector type names, which double as the dialog attribute keys for the
    * connector name.
    */
   public final static String PORTLET_CONNECTOR_TYPE = "portletConnector";

   /**
    * Don't allow creating instances
    */
   private ConnectorTransportConstants() {
      //utility class
   }
}
