/*
 * Gives a string-keyed map of social authentication configurations its own store entry type; the
 * map goes to the MapStoreEntry constructor, and no behaviour is added.
 */
package com.weldero.deliveryserver.authentication.socialauth;

import com.weldero.deliveryserver.configuration.model.MapStoreEntry;

import de.elvotec.common.revision.RevisionInfo;

import java.util.Map;

@RevisionInfo(revision="$Revision: 65568 $", name="$Name: 16.0.0.687_201612052302 $")
public class SocialAuthenticationConfigurations
  extends MapStoreEntry<String, SocialAuthenticationConfiguration>
{
  public SocialAuthenticationConfigurations(Map<String, SocialAuthenticationConfiguration> data)
  {
    super(data);
  }
}
