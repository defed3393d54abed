/*
 * Static helpers for filtering response markup. addRenderInfo appends a hidden block with view,
 * type and title information for the current request. handleUrlFunctions runs content through the
 * placeholder replacement machinery of the current session.
 */
package com.weldero.deliveryserver.socialmedia.vignette;

import com.weldero.deliveryserver.socialmedia.SCMediaMenuContext;

import de.elvotec.api.web.io.WebletRequest;
import de.elvotec.api.web.io.WebletResponse;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.i18n.CisResourceBundle;
import de.elvotec.liveserver.placeholder.PlaceholderTokenController;
import de.elvotec.liveserver.placeholder.PlaceholderTokenControllerFactory;
import de.elvotec.liveserver.placeholder.PlaceholderUtils;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

@RevisionInfo( revision = "$Revision: 67145 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ResponseFilterUtils {

  public static void addRenderInfo(StringBuilder content, Session session, WebletRequest request, String editPanel) {
    // The block is appended only when the content already holds a div element; otherwise content
    // is left unchanged.
    if (content.indexOf("<div") > -1) {
      String currentXmlId = StringUtils.defaultIfEmpty(request.getParameter("rdeCurrentXmlId"), "");
      String currentXslId = StringUtils.defaultIfEmpty(request.getParameter("rdeCurrentXslId"), "");
      String usemode = "";
      String view = "";
      String usemodeType = "";

      // Without a menu context in the session, usemode and usemodeType stay "", and view is taken
      // from currentXmlId.
      SCMediaMenuContext menuContext = (SCMediaMenuContext)session.getValue("xscmedia.media_menu_context");
      if (menuContext != null) {
        view = request.getParameter("subview");
        usemodeType = menuContext.getType();
        usemode = menuContext.getName();
      }
      // The subview parameter can be absent even when a menu context exists, so the lowercased XML
      // id serves as the fallback.
      if (view == null) {
        view = BasicStringTool.toLowerCase(currentXmlId);
      }
      if ("max".equals(view)) {
        view = "manage";
      }
      usemodeType = BasicStringTool.toLowerCase(usemodeType);
      view = BasicStringTool.toLowerCase(view);
      // Example: type "User", view "list" and XSL id "Detail" give "list_detail". In the edit
      // case, XML id "Profile" gives "edit_profile".
      if (("user".equals(usemodeType)) && (!"edit".equals(view)) && (!usemodeType.equalsIgnoreCase(currentXslId))) {
        view = view + "_" + BasicStringTool.toLowerCase(currentXslId);
      }
      else if (("user".equals(usemodeType)) && ("edit".equals(view))) {
        view = view + "_" + BasicStringTool.toLowerCase(currentXmlId);
      }

      CisResourceBundle rsrc = session.getResourceBundle();

      // The resource key combines type and view, for example "winMedia_user_list_detail".
      String currentTitle = usemode + " - " + rsrc.get("winMedia_" + usemodeType + "_" + view);
      // request parameters are escaped before being written into the markup
      content.append("<div style=\"display: none;\" id=\"rdeRenderInfo\">\r\n")
        .append("  <span id=\"rdeRenderInfo_view\">").append(StringEscapeUtils.escapeHtml(BasicStringTool.toLowerCase(currentXmlId))).append("</span>\r\n")
        .append("  <span id=\"rdeRenderInfo_type\">").append(StringEscapeUtils.escapeHtml(BasicStringTool.toLowerCase(currentXslId))).append("</span>\r\n")
        .append("  <span id=\"rdeRenderInfo_title\">").append(currentTitle).append("</span>\r\n");
      // The edit span is written only for a non-empty editPanel.
      if (!BasicStringTool.isEmptyString(editPanel)) {
        content.append("  <span id=\"rdeRenderInfo_edit\">").append(editPanel).append("</span>\r\n");
      }
      content.append("</div>");
    }
  }

  /**
   * Builds a controller for this session, request and response with a fixed id string, then writes
   * the replaced text into a new builder and returns it.
   */
  public static String handleUrlFunctions(Session session, WebletRequest req, WebletResponse resp, String content) {
    PlaceholderTokenController controller = PlaceholderTokenControllerFactory.newInstance(session, req, resp, "SID-XXXX", null);

    StringBuilder sb = new StringBuilder();
    PlaceholderUtils.replace(controller, content, sb);
    return sb.toString();
  }
}
