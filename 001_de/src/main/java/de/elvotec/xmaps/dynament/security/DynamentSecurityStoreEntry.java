/*
 * Data-store cache entry holding, per project id, the map of security declarations. It is dropped
 * from the store when containsStringAction matches a cluster notification against
 * DYNAMENTS_SECURITY, which DynamentSecurityUtils sends after a successful write.
 */
package de.elvotec.xmaps.dynament.security;

import com.weldero.deliveryserver.clustercommunication.api.Notification;
import com.weldero.deliveryserver.configuration.model.MapStoreEntry;

import de.elvotec.common.revision.RevisionInfo;

import java.util.Map;

@RevisionInfo(revision = "$Revision: 65570 $", name = "$Name: 16.0.0.687_201612052302 $")
public class DynamentSecurityStoreEntry extends MapStoreEntry<String, Map<String, DynamentSecurityDeclaration>>
{

  public DynamentSecurityStoreEntry(Map<String, Map<String, DynamentSecurityDeclaration>> data)
  {
    super(data);
  }

  @Override
  public boolean removeFromStore(Notification notification)
  {
    return containsStringAction(notification, DynamentSecurityConstants.DYNAMENTS_SECURITY);
  }
}
