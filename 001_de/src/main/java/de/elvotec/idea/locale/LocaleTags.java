/*
 * Wraps a map from tag strings to LocaleTag objects as one data store entry, handing the map to
 * the MapStoreEntry constructor.
 */
package de.elvotec.idea.locale;

import com.weldero.deliveryserver.configuration.model.MapStoreEntry;

import de.elvotec.common.revision.RevisionInfo;

import java.util.Map;

/**
 * Store all available LocaleTags
 * 
 *
 */
@RevisionInfo(revision="$Revision: 65568 $", name="$Name: 16.0.0.687_201612052302 $")
public class LocaleTags extends MapStoreEntry<String, LocaleTag>
{

   public LocaleTags(Map<String, LocaleTag> data)
   {
      super(data);
   }
}
