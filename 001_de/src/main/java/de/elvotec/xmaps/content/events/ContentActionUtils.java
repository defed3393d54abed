/*
 * Maps an event number to its display name.
 */
package de.elvotec.xmaps.content.events;

import de.elvotec.common.revision.RevisionInfo;

@RevisionInfo(
  revision="$Revision: 61735 $",
  name="$Name: 16.0.0.687_201612052302 $")
public class ContentActionUtils {
  
  private ContentActionUtils() {}
  
  /**
   * The event number is used directly as an array index.
   */
  public static String getEventName(int date) {
    return ContentEventRulesConstants.CONTENT_EVENT_NAMES[date];
  }
}
