/*
 * Map-store entry whose data maps string keys to maps of target indexes. removeFromStore returns
 * true, marking the entry for removal, when the notification carries the "targetIndexs" string
 * action or any registry action.
 */
package de.elvotec.xmaps.dynament;

import com.weldero.deliveryserver.clustercommunication.api.Notification;
import com.weldero.deliveryserver.configuration.model.MapStoreEntry;

import de.elvotec.common.revision.RevisionInfo;

import java.util.Map;

@RevisionInfo(revision = "$Revision: 65570 $", name = "$Name: 16.0.0.687_201612052302 $")
public class TargetIndexMapsStoreEntry extends MapStoreEntry<String, Map<String, TargetIndex>> {

  public TargetIndexMapsStoreEntry(Map<String, Map<String, TargetIndex>> data) {
    super(data);
  }

  @Override
  public boolean removeFromStore(Notification notification) {
    return containsStringAction(notification, "targetIndexs") || containsRegistryAction(notification);
  }

}
