package de.elvotec.xmaps.transport;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.xmaps.transport.gui.WebletCallData;

import java.util.Date;

/**
 * Fills the call data object for a weblet call. <p/> The weblet call is used to call the real calendar weblet within a
 * popup window.
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class SelectDatePrepareAction implements DialogHelperAction {
 // parameters
 /**
  * weblet session
  */
 private WebletSession session;
 /**
  * old value
  */
 private String oldValue;

 /**
  * Fills the call data object for a weblet call
  *
  * @param session
  *                       weblet session
  * @param oldValue
  *                       old value
  * @return call parameters
  */
 public WebletCallData execute(final WebletSession session, final String oldValue) {
  // The fields are set first because the no-argument execute() reads its inputs only from them.
  this.session = session;
  this.oldValue = oldValue;
  return execute();
 }

 /**
  * Fills the call data object for a weblet call.
  *
  * @return call parameters
  */
 @Override
 public WebletCallData execute() {
  // call data
  WebletCallData result;

  // put incoming old date value into session so the calendar can assign it
  final String oldDateStr = oldValue;
  // The old value must be a decimal millisecond count; any other non-empty text makes
  // Long.parseLong throw NumberFormatException, which is not caught here. For example, "0" sets
  // the epoch.
  if (oldDateStr != null && oldDateStr.length() != 0) {
   final Date date = new Date();
   date.setTime(Long.parseLong(oldDateStr));
   session.putValue("idea.calendar.date", date);
   // The delete flag is set only when an old date exists.
   session.putValue("idea.calendar.delete", "true");
  }
  // The last argument is true here and false for the content search call.
  result = new WebletCallData("icalendar", "calendar", true);
  return result;
 }
}
