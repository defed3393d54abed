/*
 * Store entry mapping operation names to PipeOperation instances. The entry is dropped when a
 * notification carries the "PipeOperationList" string action, or whenever the MapStoreEntry base
 * decides so.
 */
package de.elvotec.idea.bb.operations;

import com.weldero.deliveryserver.clustercommunication.api.Notification;
import com.weldero.deliveryserver.configuration.model.MapStoreEntry;

import de.elvotec.common.revision.RevisionInfo;

import java.util.Map;

/**
 * Store entry holding the pipe operations by name
 *
 */
@RevisionInfo(
    revision = "$Revision: 65568 $",
    name = "$Name: 16.0.0.687_201612052302 $")
public class PipeOperations extends MapStoreEntry<String, PipeOperation> {

   public PipeOperations(Map<String, PipeOperation> data) {

      super(data);
   }

   @Override
   public boolean removeFromStore(Notification notification) {

      return containsStringAction(notification, "PipeOperationList") || super.removeFromStore(notification);
   }
}
