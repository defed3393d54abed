/*
 * Gives a list of external authentication configurations its own store entry type; the list goes
 * unchanged to the ListStoreEntry constructor, and no behaviour is added.
 */
package com.weldero.deliveryserver.authentication.api;

import com.weldero.deliveryserver.configuration.model.ListStoreEntry;

import de.elvotec.common.revision.RevisionInfo;

import java.util.List;

@RevisionInfo(revision="$Revision: 65568 $", name="$Name: 16.0.0.687_201612052302 $")
public class ExternalAuthenticationConfigurations
  extends ListStoreEntry<ExternalAuthenticationConfiguration>
{
  public ExternalAuthenticationConfigurations(List<ExternalAuthenticationConfiguration> data)
  {
    super(data);
  }
}
