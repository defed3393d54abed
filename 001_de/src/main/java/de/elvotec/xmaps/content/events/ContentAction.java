package de.elvotec.xmaps.content.events;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.weblet.support.DSWebletRequest;
import de.elvotec.idea.bb.weblet.support.DSWebletResponse;
import de.elvotec.idea.bb.weblet.support.WebletSession;

/**
 * Interface for actions that are executed when a certain content event occurs.
 */
@RevisionInfo(
  revision="$Revision: 61735 $",
  name="$Name: 16.0.0.687_201612052302 $")
public interface ContentAction {

  /**
   * Get the identifier for the action
   * 
   * @param complete
   *          if an identifier including the owning rule must be built or
   *          only the action identifier
   * @return the action identifier, according to the parameter
   */
  public String getId(boolean complete);

  /**
   * The event code this action reacts to; it indexes CONTENT_EVENT_NAMES.
   */
  public int getEvent();

  /**
   * Returns the content to deliver, which may be the processed result or the input unchanged.
   */
  public String execute(
    WebletSession session,
    DSWebletRequest req,
    DSWebletResponse resp,
    String contentStr,
    String contentId);
}
