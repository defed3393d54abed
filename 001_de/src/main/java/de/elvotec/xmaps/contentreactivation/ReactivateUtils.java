/*
 * Provides static helpers around the session's ReactivateContext. forceVersionContext creates that
 * context on first use for the session's project id and stores it. The helpers that read or set
 * the locked flag, and getVersionName, reach the context through it.
 */
package de.elvotec.xmaps.contentreactivation;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.idea.version.Version;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.util.i18n.CisResourceBundle;

/**
 * Utility class
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ReactivateUtils {

  private ReactivateUtils() {
    super();
  }

  public static ReactivateContext forceVersionContext(WebletSession session) {
    ReactivateContext context = (ReactivateContext) session.getValue(ReactivateConstants.SESSION_VERSION_CONTEXT);
    if (context == null) {
      // The project id is taken from the session as is, so the context may hold null.
      String prjID = (String) session.getValue("xmaps.project.id");
      context = new ReactivateContext(prjID);
      session.putValue(ReactivateConstants.SESSION_VERSION_CONTEXT, context);
    }
    return context;
  }

  public static String getVersionName(WebletSession session, StandardContent content) {
    ReactivateContext context = forceVersionContext(session);
    // An index of -1 asks for the selected version, so a selection must be set before this call.
    Version version = context.getVersion(-1);

    CisResourceBundle rsrc = session.getResourceBundle();
    StringBuilder bufferName = new StringBuilder(content.getName());
    bufferName.append(" - ").append(rsrc.get("hflVersion")).append(' ');

    // For example, final content "Home" at change set 42 becomes "Home - <hflVersion> 42 -
    // <lblFinal>". A draft gets "*42" and the lblDraft text.
    if (content.getFinalStatus()) {
      bufferName.append(Integer.toString(version.getChangeSet().getId())).append(" - ");
    } else {
      bufferName.append('*').append(Integer.toString(version.getChangeSet().getId())).append(" - ");
    }
    bufferName.append(content.getFinalStatus() ?
        rsrc.get("lblFinal") : rsrc.get("lblDraft"));
    return bufferName.toString();
  }

  public static boolean isArchive(WebletSession session) {
    boolean result = false;
    // The key is checked directly, so this call never creates a context. The result is true only
    // when a context exists and is not locked.
    if (session.getValue(ReactivateConstants.SESSION_VERSION_CONTEXT) != null) {
      result = true;
      ReactivateContext context = forceVersionContext(session);
      if (context.isLockedContent()) {
        result = false;
      }
    }
    return result;
  }

  public static boolean isLockedContent(WebletSession session) {
    ReactivateContext context = forceVersionContext(session);
    return context.isLockedContent();
  }

  /**
   * The flag is only ever set to true here. ReactivateContext.reset clears it.
   */
  public static void setLockedContent(WebletSession session) {
    ReactivateContext context = forceVersionContext(session);
    context.setLockedContent(true);
  }

}
