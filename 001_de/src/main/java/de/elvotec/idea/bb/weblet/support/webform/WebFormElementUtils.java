package de.elvotec.idea.bb.weblet.support.webform;

import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.server.ServerInfo;
import de.elvotec.idea.bb.server.ServerInfoImpl;
import de.elvotec.mlsupport.ml.html.HtmlHeadNode;
import de.elvotec.mlsupport.ml.html.HtmlImageNode;
import de.elvotec.mlsupport.ml.html.HtmlLinkNode;
import de.elvotec.mlsupport.ml.html.HtmlMetaNode;
import de.elvotec.mlsupport.ml.html.HtmlScriptNode;
import de.elvotec.util.Requestor;
import de.elvotec.util.discovery.ServiceConfigContext;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Static helpers of the web form elements: the URLs of the images, style sheets and scripts
 * served by the image broker, the head of a page, the style sheets of alternating table rows and
 * the search for input fields in an element tree.
 */
public final class WebFormElementUtils {

  /**
   * Language segment of the URLs built without a session.
   */
  private static final String DEFAULT_GUI_LOCALE = "en";

  /**
   * Name of the meta tag holding the information of the weblet call.
   */
  private static final String META_WEBLETINFO = "webletinfo";

  // set by config()
  private static ServerInfo serverInfo;

  /**
   * Static holder only.
   */
  private WebFormElementUtils() {
  }

  /**
   * Takes the server info from the service context.
   *
   * @param context the service context
   */
  public static void config(ServiceConfigContext context) {
    // The info is held statically for all callers; a later config() replaces it for every page.
    serverInfo = context.getService(ServerInfo.class);
  }

  /**
   * Returns the URL of a resource (image, style sheet, script) served by the image broker:
   * <code>&lt;prefix&gt;/ibr/SID-&lt;gui locale&gt;/get/&lt;name&gt;</code>. Without a session the
   * language segment is "en".
   *
   * @param session the session giving the GUI locale, may be null
   * @param aName the name of the resource
   * @return the URL of the resource
   */
  public static String buildSource(final Requestor session, final String aName) {
    String locale = null;
    if (session instanceof Session) {
      locale = ((Session) session).getGuiLocaleString();
    }
    // An empty locale is treated like a missing one, so the URL never gets a bare "SID-" segment.
    if (locale == null || locale.length() == 0) {
      locale = DEFAULT_GUI_LOCALE;
    }
    // The injected server info wins; without config() having run, the global instance is used
    // instead.
    ServerInfo info = serverInfo != null ? serverInfo : ServerInfoImpl.getInstance();

    StringBuilder url = new StringBuilder();
    url.append(info.getIdeaAbsolutePrefix());
    // With locale "de" and name "logo.gif" the result is "<prefix>/ibr/SID-de/get/logo.gif".
    url.append("/ibr/").append("SID-").append(locale);
    url.append("/get/").append(aName);
    return url.toString();
  }

  /**
   * Completes the head of a page: the information of the weblet call, if any, is added as the
   * meta tag "webletinfo".
   *
   * @param head the head of the page
   * @param webletInfo the information of the weblet call, may be null or empty
   * @return the head
   */
  public static HtmlHeadNode createHeader(final HtmlHeadNode head, final String webletInfo) {
    // No meta tag is written for null or empty info, so pages without a weblet call get no empty
    // "webletinfo".
    if (webletInfo != null && webletInfo.length() > 0) {
      head.appendChild(new HtmlMetaNode(META_WEBLETINFO, webletInfo));
    }
    // The same head is returned so calls can be chained.
    return head;
  }

  /**
   * Appends a link to a style sheet served by the image broker to the head.
   *
   * @param session the session, may be null
   * @param head the head of the page
   * @param aName the file name of the style sheet
   */
  public static void setStyleSheetBlob(final Requestor session, final HtmlHeadNode head, final String aName) {
    HtmlLinkNode link = new HtmlLinkNode();
    link.setRelationship("stylesheet");
    link.setType("text/css");
    link.setTarget(buildSource(session, aName));
    head.appendChild(link);
  }

  /**
   * Appends a script served by the image broker to the head.
   *
   * @param session the session, may be null
   * @param head the head of the page
   * @param aName the file name of the script
   */
  public static void setScriptBlob(final Requestor session, final HtmlHeadNode head, final String aName) {
    HtmlScriptNode script = new HtmlScriptNode("JavaScript");
    script.setAttribute("type", "text/javascript");
    script.setAttribute("src", buildSource(session, aName));
    head.appendChild(script);
  }

  /**
   * Returns an image node of an image served by the image broker.
   *
   * @param session the session, may be null
   * @param aName the name of the image
   * @param aAlternate the alternate text and title, may be null
   * @return the image node
   */
  public static HtmlImageNode getImageNode(final Requestor session, final String aName, final String aAlternate) {
    // -1 for both sizes leaves width and height to the image itself.
    return getImageNode(session, aName, aAlternate, -1, -1);
  }

  /**
   * Returns an image node of an image served by the image broker.
   *
   * @param session the session, may be null
   * @param aName the name of the image
   * @param aAlternate the alternate text and title, may be null
   * @param aWidth the width, -1 for none
   * @param aHeight the height, -1 for none
   * @return the image node
   */
  public static HtmlImageNode getImageNode(final Requestor session, final String aName, final String aAlternate,
    final int aWidth, final int aHeight) {
    return new HtmlImageNode(buildSource(session, aName), aAlternate, aWidth, aHeight);
  }

  /**
   * Returns the style sheets of a row of an entry table with alternating colours.
   *
   * @param colorSwitcher true for the light row, false for the dark row
   * @param select true if the row is the selected one
   * @return the style sheet of the first cell and the one of the other cells
   */
  public static String[] getTableDataStylesheets(final boolean colorSwitcher, final boolean select) {
    // Index 0 is always the first cell's style, index 1 the style of the other cells.
    final String[] css = new String[2];

    if (colorSwitcher) {
      css[0] = "ioWebFormGroupTableEntryFieldLightLeft";

      if (select) {
        css[1] = "ioWebFormGroupTableEntryFieldLightActive";
      }
      else {
        // An unselected row uses the left-cell style for every cell, so only a selected row shows
        // the active style.
        css[1] = css[0];
      }
    }
    else {
      css[0] = "ioWebFormGroupTableEntryFieldDarkLeft";

      if (select) {
        css[1] = "ioWebFormGroupTableEntryFieldDarkActive";
      }
      else {
        css[1] = css[0];
      }
    }

    return css;
  }

  /**
   * Builds a tooltip table from a list of alternating names and values; each pair is one row.
   * The values are written as given, so quotes must be escaped by the caller.
   *
   * @param list the names and values, a name without value gets an empty cell
   * @return the table as HTML text
   */
  public static String getTableString(final List<String> list) {
    StringBuilder buffer = new StringBuilder();
    buffer.append("<table class=tooltipTable>");
    Iterator<String> iter = list.iterator();
    while (iter.hasNext()) {
      String name = iter.next();
      // With an odd count the last name gets an empty value cell; an empty list yields a table
      // with no rows.
      String value = iter.hasNext() ? iter.next() : null;
      buffer.append("<tr><td class=tooltipName><nobr>");
      // Null names and values become empty cells instead of the text "null".
      buffer.append(name == null ? "" : name);
      buffer.append("</nobr></td><td class=tooltipValue><nobr>");
      buffer.append(value == null ? "" : value);
      buffer.append("</nobr></td></tr>");
    }
    buffer.append("</table>");
    return buffer.toString();
  }

  /**
   * Adds the values of the checkboxes with the given name below the element to a set.
   *
   * @param element the element to search
   * @param set the set so far, may be null
   * @param subName the name of the checkboxes
   * @return the set, null if no checkbox was found so far
   */
  public static Set<String> getInputFieldsWithName(final WebFormElement element, final Set<String> set, final String subName) {
    // The set is passed through and may stay null if no checkbox is found.
    return element.getInputFieldsWithName(set, subName);
  }

  /**
   * Returns the name of the first writable text input field of the element or below it.
   *
   * @param element the element to search
   * @return the field name or null
   */
  public static String getFirstTextInputFieldName(final WebFormElement element) {
    return element.getFirstTextInputFieldName();
  }
}
