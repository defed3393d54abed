/*
 * Base for content actions. It keeps the action id, the owning rule and the configuration
 * attribute, reads the event number, and builds complete identifiers and display text.
 */
package de.elvotec.xmaps.content.events;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;

@RevisionInfo(
  revision="$Revision: 62900 $",
  name="$Name: 16.0.0.687_201612052302 $")
public abstract class ContentActionImpl
implements ContentEventRulesConstants, ContentAction {
  
  private ContentEventRule contentEventRule = null; //reference to parent
  private Attribute attr = null;

  private int event = 3;

  private String actionId;
  
  public ContentActionImpl(
    String id,
    Attribute actionAttr,
    ContentEventRule eventRule) {
    
    actionId = id;
    contentEventRule = eventRule;
    attr = actionAttr;

    // The default event is 3. A non-numeric "event" value makes Integer.parseInt throw
    // NumberFormatException.
    event = 3;
    Attribute dateAttr = BAO.Attribute().getAttributeByNameNoEx(attr, "event");
    if (dateAttr != null)
      event = Integer.parseInt(dateAttr.getValue());
  }

  public int getEvent() {
    return event;
  }

  /**
   * Example: a rule id "5-myCER", action id "0" and hashCode 123 give "5-myCER-0[123]". The
   * hashCode part separates instances that share a rule.
   */
  public String getId(boolean complete) {
    if(complete)
      return contentEventRule.getId(true) + "-" + actionId + "[" + hashCode() + "]";
    else
      return actionId;
  }

  public abstract void clearUp();

  public String toString() {
    StringBuilder sb = new StringBuilder();
    return toDialogStringBuilder(sb).toString();
  }

  /**
   * A null builder is replaced by a new one. The rule's inactive state is marked with "
   * (inactive)".
   */
  public StringBuilder toDialogStringBuilder(StringBuilder sb) {

    if (sb == null)
      sb = new StringBuilder();

    sb.append(getId(true));

    if (contentEventRule != null && !contentEventRule.isActive())
      sb.append(" (inactive)");

    sb.append(" [event=");
    sb.append(ContentActionUtils.getEventName(event));
    sb.append(" ]");

    return sb;
  }
}
