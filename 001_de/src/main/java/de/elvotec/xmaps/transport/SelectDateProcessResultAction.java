package de.elvotec.xmaps.transport;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.weblet.support.WebletSession;

import java.util.Date;

/**
 * Saves the selected item from the weblet call into the attribut.
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class SelectDateProcessResultAction implements DialogHelperAction {
 // parameters
 /**
  * weblet session
  */
 private WebletSession session;
 /**
  * old attribute value
  */
 private String oldAttrValue;

 /**
  * Reads the selected date from the result of a weblet call
  *
  * @param session
  *                       weblet session
  * @param oldAttrValue
  *                       old attribute value
  * @return selected date in milliseconds, or the old attribute value if none was selected
  */
 public String execute(final WebletSession session, final String oldAttrValue) {
  // The fields are set first because the no-argument execute() reads its inputs only from them.
  this.session = session;
  this.oldAttrValue = oldAttrValue;

  return (String)execute();
 }

 /**
  * Reads the selected date from the result of a weblet call
  *
  * @return selected date in milliseconds, or the old attribute value if none was selected
  */
 @Override
 public Object execute() {
  // result value
  String result = "";
  // get session attribute
  final Date date = (Date)session.removeAttribute("idea.calendar.date");
  // removeAttribute both reads and clears the calendar value, so a second call sees null and falls
  // back to the old value.
  if (date != null) {
   // parse the result
   if (date.getTime() == 0)
    result = "";
   else {
    // A time of 0 is treated as a cleared date and gives an empty string; any other time is
    // returned as milliseconds, for example 1000 gives "1000".
    result = Long.toString(date.getTime());
   }
  } else {
   // When no date is in the session and oldAttrValue is null, the result stays an empty string,
   // not null.
   if (oldAttrValue != null)
    result = oldAttrValue;
  }
  return result;
 }
}
