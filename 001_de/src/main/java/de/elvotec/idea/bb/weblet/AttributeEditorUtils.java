/*
 * Stores and reads one SessionData object per session under a fixed session key; it holds the
 * attribute dialog URL and dialog data. The readers use getSessionData and return null when
 * nothing is stored. setDialogUrl goes through forceSessionData, which creates and stores an empty
 * SessionData on first use.
 */
package de.elvotec.idea.bb.weblet;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.weblet.support.AttributeDialogData;
import de.elvotec.idea.bb.weblet.support.WebletSession;

import java.io.Serializable;

@RevisionInfo(revision = "$Revision: 61735 $",
        name = "$Name: 16.0.0.687_201612052302 $")
public class AttributeEditorUtils {

  public static SessionData getSessionData(WebletSession session) {
    return (SessionData) session.getValue("de.elvotec.idea.bb.weblet.WebletSessionData");
  }

  public static SessionData forceSessionData(WebletSession session) {
    SessionData data = getSessionData(session);
    if (data == null) {
      data = new SessionData();
      // The cast requires SessionData to implement Serializable at runtime; otherwise
      // ClassCastException is thrown before anything is stored.
      session.putValue("de.elvotec.idea.bb.weblet.WebletSessionData", (Serializable) data);
    }
    return data;
  }

  public static String getDialogUrl(WebletSession session) {
    String url = null;
    SessionData data = getSessionData(session);
    if (data != null) {
      url = data.getDialogUrl();
    }
    return url;
  }

  public static void setDialogUrl(WebletSession session, String url) {
    SessionData data = forceSessionData(session);
    data.setDialogUrl(url);
  }

  public static AttributeDialogData getDialogData(WebletSession session) {
    SessionData sessionData = getSessionData(session);
    AttributeDialogData data = null;
    if (sessionData != null) {
      data = sessionData.getDialogData();
    }
    return data;
  }
}
