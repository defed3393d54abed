package de.elvotec.idea.bb.user;

import com.weldero.deliveryserver.clustercommunication.api.Notification;
import com.weldero.deliveryserver.configuration.model.MapStoreEntry;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.xmaps.dynament.TargetIndex;

import java.util.Map;

/**
 * Store entry representing the user target indexes registered in 'userFAttrs.indexMap' map store.
 * This map store contains index names mapped to the corresponding target indexes.
 */
@RevisionInfo(revision = "$Revision: 65570 $", name = "$Name: 16.0.0.687_201612052302 $")
public class UserTargetIndexsStoreEntry extends MapStoreEntry<String, TargetIndex>
{
   public UserTargetIndexsStoreEntry(Map<String, TargetIndex> data)
   {
      super(data);
   }
   
   @Override
   public boolean removeFromStore(Notification notification)
   {
      // The entry is dropped from the store when the index map notification or a registry action
      // arrives, so the next loadTargetIndexes reads fresh data.
      return containsStringAction(notification, UserFAttrsController.USER_FATTRS_MAP_ONSKEY) ||
             containsRegistryAction(notification);
   }
}
