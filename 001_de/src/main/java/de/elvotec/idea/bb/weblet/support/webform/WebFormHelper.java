package de.elvotec.idea.bb.weblet.support.webform;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.LocaleUtils;
import de.elvotec.idea.bb.server.ServerInfoImpl;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.util.StringTool;
import de.elvotec.idea.util.i18n.CisResourceBundle;
import de.elvotec.mlsupport.ml.MlText;
import de.elvotec.mlsupport.ml.html.HtmlBodyNode;
import de.elvotec.mlsupport.ml.html.HtmlDocumentNode;
import de.elvotec.mlsupport.ml.html.HtmlFormNode;
import de.elvotec.mlsupport.ml.html.HtmlHeadNode;
import de.elvotec.mlsupport.ml.html.HtmlNode;
import de.elvotec.mlsupport.ml.html.HtmlScriptNode;
import de.elvotec.mlsupport.ml.html.HtmlTableDataNode;
import de.elvotec.mlsupport.ml.html.HtmlTableNode;
import de.elvotec.mlsupport.ml.html.HtmlTableRowNode;
import de.elvotec.mlsupport.ml.html.HtmlTextareaNode;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringEscapeUtils;

/**
 * Provide helper functions to create useful popups and information boxes.
 */
@RevisionInfo(revision = "$Revision: 1.36 $", name = "$Name: 11.0.0.329_201201102318 $")
public final class WebFormHelper implements WebFormConstants {
    /**
     * Name of request parameter for sorting
     */
    public static final String PARAM_SORT = "paramSort";

    private static final String IMAGE_ASCEDING    = "image.sort.ascending.active";
    private static final String IMAGE_DESCEDING   = "image.sort.descending.active";
    private static final String IMAGE_ASC_INACTIVE = "image.sort.ascending.inactive";

    /**
     * Returns an HTML document filled with javascript to load the frames
     * of the window for the editor menue, that show the tabs and other navigation
     * facilities to manipulate the controlframe.
     *
     * @param session   current <code>WebletSession</code>
     * @param webletName name of <code>Weblet</code> for url build
     * @param debug     true if debug is enabled
     * @param dynament  true if the top frame should not be reloaded
     * @return html document as String for editor menuebar, tabs and editor area
     */
    public static String getPreviewControlFrame(WebletSession session,
                                                String webletName, boolean debug, boolean dynament) {
        HtmlDocumentNode doc = new HtmlDocumentNode();
        HtmlHeadNode head = doc.createHead();
        HtmlBodyNode body = doc.createBody();
        head = WebFormUtils.createHeader(head, null);
        HtmlScriptNode script = new HtmlScriptNode("JavaScript");
        // The millisecond timestamp makes every generated frame URL unique, which keeps the
        // browser from serving a cached frame.
        String timeStamp = "?time=" + System.currentTimeMillis();

        StringBuilder buffer = new StringBuilder();

        buffer.append("function updateFrame() {\n");
        
        // The top frame is reloaded only when dynament is false, so dynamic top content survives a
        // refresh.
        if (!dynament) {
        buffer.append(" parent." + "ioWebFormPreviewTop" + ".location.href=\"");
        buffer.append(session.buildUrl(webletName, "frame/preview/top"));
        buffer.append(timeStamp);
        buffer.append("\";\n");
        }
        
        // The left and right debug frames are loaded only in debug mode.
        if (debug) {
            buffer.append(" parent." + "ioWebFormPreviewLeft" + ".location.href=\"");
            buffer.append(session.buildUrl(webletName, "frame/preview/left"));
            buffer.append(timeStamp);
            buffer.append("\";\n");

            buffer.append(" parent." + "ioWebFormPreviewRight" + ".location.href=\"");
            buffer.append(session.buildUrl(webletName, "frame/preview/right"));
            buffer.append(timeStamp);
            buffer.append("\";\n");
        } 
        buffer.append("}\n");
        // The caption title script is appended after updateFrame is closed, so it runs at top
        // level rather than inside the function.
        buffer.append(WebFormUtils.getBrowserCaptionTitleScript(session, true));
        script.addScriptCode(buffer.toString());
        head.appendChild(script);
        return doc.toString();
    }

    /**
     * Creates a html page from a WebFormElement.
     *
     * @param session     the current <code>WebletSession</code>
     * @param element     the element that should be rendered ( not null )
     * @param aWebletName the currently executed Weblet ( not null )
     * @param target      action triggered when selected target, or null, if default
     */
    public static String getPageAsString(WebletSession session, WebFormElement element, String aWebletName,
                                         String aWebletAction, String target, String[][] bodyAttributes, String popupID, String cssFileName,
                                         String scriptFileName, String bodyCss, String popupCss, String bgColor, String webletInfo) {
        HtmlDocumentNode doc = new HtmlDocumentNode();
        HtmlHeadNode head = doc.createHead();
        head = WebFormUtils.createHeader(head, webletInfo);
        appendPopupScriptNode(session, aWebletName, head);
        if (scriptFileName != null) {
            WebFormUtils.setScriptBlob(head, scriptFileName);
        }
        if (cssFileName != null) {
            WebFormUtils.setStyleSheetBlob(head, cssFileName);
        }
        HtmlBodyNode body = new HtmlBodyNode(-1, null);
        doc.appendChild(body);
        if (bodyAttributes != null) {
            for (int i = 0; i < bodyAttributes.length; i++) {
                // Only name and value pairs with exactly two entries are applied; null or
                // malformed entries are skipped silently.
                if (bodyAttributes[i] != null && bodyAttributes[i].length == 2) {
                    body.setAttribute(bodyAttributes[i][0], bodyAttributes[i][1]);
                }
            }
        }
        if (bodyCss != null) {
            body.setClass(bodyCss);
        }
        if (bgColor != null) {
            body.setBackgroundColor(bgColor);
        }
        if (popupID != null) {
            HtmlNode divNode = new HtmlNode("DIV");
            divNode.setId(popupID);
            if (popupCss != null) {
                divNode.setClass(popupCss);
            }
            body.appendChild(divNode);
        }

        // Without an action, the element is rendered bare with no surrounding form and no hidden
        // submit field.
        if (aWebletAction != null) {
            HtmlFormNode form = new HtmlFormNode();
            body.appendChild(form);
            form.setMethod("post");
            form.setName("ioForm");
            form.setAction(session.buildUrl(aWebletName, aWebletAction));
            // without an explicit target the form is sent to the control frame
            if (target != null)
                form.setTarget(target);
            else
                form.setTarget("ioWebFormControl");
            // The element is appended before the hidden "button" field, so that field comes last
            // in the form and supplies the default submit value "btExec".
            form.appendChild(element.getHtmlNode());
            // build default button for submit
            form.appendChild(new WebFormHiddenField("button", "btExec").getHtmlNode());
        } else {
            body.appendChild(element.getHtmlNode());
        }
        return doc.toString();
    }

    /**
     * Create a quick html page with just one javascript to update a given frame.
     *
     * @return html document as a String
     */
    public static String updateFrame(String parent, String url) {
        HtmlDocumentNode doc = new HtmlDocumentNode();
        HtmlHeadNode head = doc.createHead();
        HtmlBodyNode body = doc.createBody();
        head = WebFormUtils.createHeader(head, null);
        HtmlScriptNode script = new HtmlScriptNode("JavaScript");

        StringBuilder buffer = new StringBuilder();
        if (parent != null) {
            buffer.append(parent).append(".");
        }
        buffer.append("location.href=\"");
        // The URL is escaped because it is placed inside a double-quoted JavaScript string. A null
        // parent changes the current window's location.
        buffer.append(StringEscapeUtils.escapeJavaScript(url));
        buffer.append("\";");
        script.addScriptCode(buffer.toString());
        head.appendChild(script);
        return doc.toString();
    }

    /**
     * Creates a wrapper for a script node.
     * 
     * @param scriptType type of script, e.g. 'JavaScript'
     * @param scriptContent content of script
     * @return html code
     */
    public static String getScriptNode(String scriptType, String scriptContent) {
        HtmlScriptNode script = new HtmlScriptNode(scriptType);
        script.addScriptCode(scriptContent);
        return script.toString();
    }

    /**
     * Appends a script node defining the url of the empty frame to the head-node.
     *
     * @param session     the current <code>WebletSession</code>
     * @param aWebletName the currently executed Weblet ( not null )
     * @param head        head-node, where the nodes are attached
     */
    private static void appendPopupScriptNode(
            WebletSession session, String aWebletName, HtmlHeadNode head) {
        HtmlScriptNode script = new HtmlScriptNode("JavaScript");
        StringBuilder buffer = new StringBuilder();
        String emptyUrl = session.buildUrl(aWebletName, "frame/empty");
        // The URL is inserted into the script without escaping. Script code in the page can read
        // it from the global emptyUrl variable.
        buffer.append("      var emptyUrl = \"").append(emptyUrl).append("\";\n");
        script.addScriptCode(buffer.toString());
        head.appendChild(script);
    }

    /**
     * Build a message-box with yes/no buttons or a cancel button.
     *
     * @param session    the current <code>WebletSession</code>
     * @param message    global message
     * @param infoTitle  message title
     * @param type       type of message: 1 warning, 2 error, 3 question, otherwise information
     * @param parameters parameters passed to the buttons
     * @return WebFormTable html table with MessageBox
     */
    public static WebFormTable buildMessageBox(WebletSession session, String message, String infoTitle, int type, String[][] parameters) {

        CisResourceBundle rsrc = session.getResourceBundle();
        String typeInfo = null;
        String iconName = null;
        // Any type other than 1, 2 or 3 falls back to an information box.
        switch (type) {
            case 1:
                typeInfo = rsrc.get("strMsgWarning");
                iconName = "image.icon.warning";
                break;
            case 2:
                typeInfo = rsrc.get("strMsgError");
                iconName = "image.icon.error";
                break;
            case 3:
                typeInfo = rsrc.get("strMsgQuestion");
                iconName = "image.icon.question";
                break;
            default:
                typeInfo = rsrc.get("strMsgInformation");
                iconName = "image.iconinfo";
                break;
        }

        WebFormTable table = new WebFormTable();
        table.setWidthInPercent(100);
        table.setCellPadding(50);
        table.setCellSpacing(0);
        table.setHAlign(1);

        // table for messagebox
        WebFormTable boxTable = new WebFormTable();
        // Each section is one cell in its own row of boxTable. The appendRow after each cell keeps
        // the header, info, message and button sections stacked vertically.
        table.createAndAppendCell(boxTable);
        table.appendRow();
        boxTable.setCellPadding(0);
        boxTable.setCellSpacing(0);
        boxTable.setHAlign(1);
        boxTable.setCssClass("boxBorder1");
        // 1st row box
        WebFormTable headerTable = new WebFormTable();
        boxTable.createAndAppendCell(headerTable);
        boxTable.appendRow();
        headerTable.setBackground(WebFormElement.buildSource("image.dialog_bg_middle"));
        headerTable.setWidthInPercent(100);
        headerTable.setCssClass("topTableCaptionCol");
        headerTable.setCellPadding(2);
        headerTable.setCellSpacing(0);
        headerTable.setBorder(0);
        WebFormTableCell cell = headerTable.createAndAppendCell("");
        cell.setWidth(5);
        cell = headerTable.createAndAppendCell(typeInfo);

        // 2nd row with image and messageInfo
        boxTable.appendRow();

        WebFormTable infoTable = new WebFormTable();
        cell = boxTable.createAndAppendCell(infoTable);
        boxTable.appendRow();
        infoTable.setCssClass("contentTableOuter");
        infoTable.setCellPadding(3);
        infoTable.setCellSpacing(0);
        infoTable.setBorder(0);
        infoTable.createAndAppendCell(new WebFormImage("image.clicks.icon.info", null, 12, 12, true));
        cell = infoTable.createAndAppendCell(infoTitle);
        cell.setMaxWidth();

        // 3td row with messageText
        WebFormTable messageTable = new WebFormTable();
        boxTable.createAndAppendCell(messageTable);
        boxTable.appendRow();
        messageTable.setCellPadding(0);
        messageTable.setCellSpacing(5);
        messageTable.setBorder(0);
        messageTable.setWidthInPercent(100);
        messageTable.setBGColor("#FFFFFF");
        // text
        WebFormTable innerTable = new WebFormTable();
        cell = messageTable.createAndAppendCell(innerTable);
        cell.setVAlign(0);
        innerTable.setCellPadding(0);
        innerTable.setCellSpacing(5);
        innerTable.setBorder(0);
        innerTable.setWidthInPercent(100);
        innerTable.setCssClass("boxBorder2");
        innerTable.setBGColor("#F1F1F1");
        cell = innerTable.createAndAppendCell(new WebFormImage(iconName, typeInfo, true));
        cell.setColSpan(1);
        cell.setHAlign(0);
        cell.setVAlign(1);
        innerTable.createAndAppendCell(new WebFormSpace());
        innerTable.createAndAppendCell(new WebFormMultilineText(message, "SPAN"));
        // setup empty row with buttons
        WebFormTable buttonTable = new WebFormTable();
        boxTable.createAndAppendCell(buttonTable);
        boxTable.appendRow();
        buttonTable.setCellPadding(0);
        buttonTable.setCellSpacing(5);
        buttonTable.setBorder(0);
        buttonTable.setWidthInPercent(100);
        buttonTable.setBGColor("#FFFFFF");
        buttonTable.setHeight(40);
        buttonTable.setHAlign(1);
        cell = buttonTable.createAndAppendCell(" ");
        cell.setCssClass("buttonSpacerFirst");
        // Only a question box gets yes and no buttons. Every other type gets a single cancel
        // button, and all of them forward the same parameters.
        if (type == 3) {
            // create yes and no buttons
            cell = buttonTable.createAndAppendCell(new WebFormAction(session,
                    "ok", "btConfirmmsg", rsrc.get("btnYes"), parameters, rsrc.get("btnYes")));
            cell.setCssClass("ioWebFormRightActions");
            cell = buttonTable.createAndAppendCell(new WebFormAction(session,
                    "no", "btNegatemsg", rsrc.get("btnNo"), parameters, rsrc.get("btnNo")));
            cell.setCssClass("ioWebFormRightActions");
        } else {
            cell = buttonTable.createAndAppendCell(new WebFormAction(session,
                    "cancel", "btCancelmsg", rsrc.get("btnCancel"), parameters, null));
            cell.setCssClass("ioWebFormRightActions");
        }
        return table;
    }

    /**
     * Creates a table within a legend fieldset.
     *
     * @param mainTable the superordinated table
     * @param panelTitle the title text of the fieldset or null
     * @return fieldset table, filled with fieldset
     */
    public static WebFormTable createPanelTable(WebFormTable mainTable, String panelTitle, String bgColor) {
        // Passes a null session on to the panel.
        return createPanelTable(null, mainTable, panelTitle, bgColor);
    }
    /**
     * Creates a table within a legend fieldset.
     *
     * @param session WebletSession
     * @param mainTable the superordinated table
     * @param panelTitle the title text of the fieldset or null
     * @return fieldset table, filled with fieldset
     */
    public static WebFormTable createPanelTable(WebletSession session, WebFormTable mainTable, String panelTitle, String bgColor) {
        WebFormTable panelTable = new WebFormTable();
        // The panel table is nested inside a new cell of mainTable, and the returned table lives
        // inside the panel, so callers add content one level deeper than mainTable.
        mainTable.createAndAppendCell(panelTable, "ioWebFormTblLabelLeftTop");
        panelTable.setWidthInPercent(100);
        panelTable.setHeightInPercent(100);
        if (bgColor != null) {
        	panelTable.setBGColor(bgColor);
        }
        
        WebFormPanel panel = new WebFormPanel(panelTitle);
        panel.setWebletSession(session);
        panel.setCssHeader("ioWebFormPanelHeader");
        panel.setHeight("100%");
        panelTable.createAndAppendCell(panel);
        WebFormTable table = panel.createTable();
        table.setWidthInPercent(100);
        table.setCssClass("ioWebFormGenericTable");
        return table;
    }

    /**
     * Returns an iconname depending on if the node has childs, is the last node and
     * clicked on or not.
     * @param hasChilds true if node has childs
     * @param isNext    true if node has siblings
     * @param clicked   true if node is clicked on
     * @return          name of iconfile
     */
    public static String getNodeIcon(boolean hasChilds, boolean isNext, boolean clicked) {
        String image;
        if (hasChilds) {
            if (clicked){
                if (isNext) image = "imageOpenedMiddle";
                else image = "imageOpenedLast";
            } else {
                if (isNext) image = "imageClosedMiddle";
                else image = "imageClosedLast";
            }
        } else {
            if (isNext) image = "imageLineMiddleRight";
            else image = "imageLineLast";
        }
        return image;
    }

    /**
     * Returns the reduced anchor tag for the short version.
     * @param itemAnchor    anchor tag of node
     * @param d             offset to calculate new anchor tag
     * @return adapted anchor tag for short version version
     */
    public static String getAnchorTag(int itemAnchor, int d) {
        String urlTag = null;
        // No tag is returned unless itemAnchor is more than two above d. Example: itemAnchor 10, d
        // 5 gives "5"; itemAnchor 7, d 5 gives null.
        if (itemAnchor > d+2)
            urlTag = String.valueOf(itemAnchor - d);
        return urlTag;
    }

    /**
     * Update the image list depending if node has siblings.
     * @param imageList     list with image names
     * @param isNext        true if node has siblings
     * @param display       true if next nodes can be fold
     */
    public static void updateImageList(List<String> imageList, boolean isNext, boolean display) {
        if (display){
            if (isNext) imageList.add("imageLineMiddle");
            else imageList.add("shim");
        }
    }

    /**
     * Creates a table that resembles the appearance of a tabulator.
     * @param submit     Method for target ( onclick )
     * @param icon       name or path to icon
     * @param text       text inside tabulator
     * @param title      title of some text
     * @param parameter  array of parameters
     * @param active     active or inactive tabulator
     * @return           html table node
     */
    public static WebFormTable createTabulator(String submit, String icon, String text, String title, String[][] parameter, boolean active){
        WebFormTable table = new WebFormTable();
        table.setBorder(0);
        table.setCellPadding(0);
        table.setCellSpacing(0);
        table.setHAlign(0);
        String leftBorder = "image.tab2_inactive_left_border";
        String rightBorder = "image.tab2_inactive_right_border";
        String center = "image.tab2_inactive_center";
        // The inactive images are used when active is true and the active images when it is false;
        // the clickable anchor is also created only when active is false.
        if (!active){
            leftBorder = "image.tab2_active_left_border";
            rightBorder = "image.tab2_active_right_border";
            center = "image.tab2_active_center";
        }

        WebFormTableCell cell = table.createAndAppendCell(new WebFormImage(WebFormElement.buildSource(leftBorder), null, 6, 28));
        cell.setNoClosingIndent(true);
        WebFormSinglelineText element = new WebFormSinglelineText(null, "NOBR");
        cell = table.createAndAppendCell(element, "ioWebFormPrevTabActive");
        cell.setBackground(WebFormElement.buildSource(center));
        cell.setNoClosingIndent(true);
        element.appendChild(new WebFormImage(WebFormElement.buildSource(icon), null, 16, 16));
        if (!active) {
            WebFormAnchor anchor = new WebFormAnchor(submit, text, parameter, title);
            anchor.setCssClass("ioWebFormPrevTabHigh");
            element.appendChild(anchor);
        }
        else{
            element.appendChild(new WebFormSinglelineText(text));
        }
        cell = table.createAndAppendCell(new WebFormImage(WebFormElement.buildSource(rightBorder), null, 6, 28));
        cell.setNoClosingIndent(true);
        return table;
    }

    /**
     * Returns an HTML-document with an given text in a scrollable-textarea.
     *
     * @param session the current <code>WebletSession</code>
     * @param winTitle description on top
     * @param text    text that should be included in textarea
     * @return HTML-document as string
     */
    public static String getSourcePage(WebletSession session, String winTitle, String text) {
        return getSourcePage(session, winTitle, text, null, null);
    }

    /**
     * Returns an HTML-document with an given text in a scrollable-textarea.
     *
     * @param session the current <code>WebletSession</code>
     * @param winTitle description on top
     * @param text    text that should be included in textarea
     * @param urlMap Map for adding languages to this page, key is locale, value is url
     * @param index  index of splitted source page
     * @return HTML-document as string
     */
    public static String getSourcePage(WebletSession session,
                                       String winTitle,
                                       String text,
                                       Map<String, String> urlMap,
                                       String index) {
        CisResourceBundle rsrc = session.getResourceBundle();
        HtmlDocumentNode doc = new HtmlDocumentNode();
        HtmlHeadNode head = doc.createHead();
        head = WebFormUtils.createHeader(head, null);

        head.appendChild(new HtmlNode("TITLE").append(WebFormUtils.getBrowserCaptionTitleScript(session, false)));

        WebFormUtils.setScriptBlob(head, "navigscript.js");
        WebFormUtils.setStyleSheetBlob(head, "licensestyle.css");
        WebFormUtils.setStyleSheetBlob(head, "infostyle.css");
        WebFormUtils.setStyleSheetBlob(head, "buttonsstyle.css");
        HtmlBodyNode body = new HtmlBodyNode(-1, null);
        doc.appendChild(body);

        HtmlTableNode table = new HtmlTableNode(0, 0, 0, null);
        table.setBackgroundColor("#FFFFFF");
        table.setWidthInPercent(100);
        table.setHeightInPercent(100);
        body.appendChild(table);

        // header
        HtmlTableRowNode row = table.createRow();
        HtmlTableNode titleTable = new HtmlTableNode(  2, -1, 0, null);
        titleTable.setWidthInPercent(100);
        HtmlTableRowNode titleRow = titleTable.createRow();
        HtmlTableDataNode dataTitleNode = titleRow.createData();
        dataTitleNode.setClass("topTableSubCaptionCol");
        HtmlNode divNode = new HtmlNode("DIV");
        divNode.appendChild(WebFormUtils.getImageNode("image.clicks.icon.info", null, 12, 12));
        divNode.appendChild(new MlText(" "));
        divNode.appendChild(new MlText(winTitle));
        dataTitleNode.appendChild(divNode);
        row.createData(titleTable);

        row = table.createRow();
        row.createData(new WebFormSpace(0, 15, null).getHtmlNode());

        HtmlTextareaNode textArea = new HtmlTextareaNode("SOURCE", 1, 0, 0, true);
        textArea.append(text);
        textArea.setAttribute("style", "width:100%; height:98%;");

        row = table.createRow();
        row.setAttribute("height", "100%");
        row.createData(textArea);

        // adding a button for closing the popup window
        row = table.createRow();
        HtmlTableNode actionTable = new HtmlTableNode(-1, -1, 0, null);
        actionTable.setWidthInPercent(100);
        HtmlTableRowNode actionRow = actionTable.createRow();
        HtmlTableDataNode dataNode = actionRow.createData(" ");
        String desc = rsrc.get("butClose");
        if (urlMap != null) {
          // With several languages a selection box navigates on change. With exactly one, a single
          // show button is used instead. An empty map adds neither.
          if (urlMap.size() > 1) {
              WebFormSelect box = new WebFormSelect("", 1, false);
              box.setEventHandler("onChange", "location=this.value");
              box.addOption("", rsrc.get("lblLanguage"));
              Set set = urlMap.keySet();
              for (Iterator iter = set.iterator(); iter.hasNext(); ) {
                  String localeStr = (String) iter.next();
                  // Option order follows the map's key iteration order, so an unordered map gives
                  // an unordered list.
                  box.addOption(urlMap.get(localeStr), getLanguage(session, localeStr));
              }
              dataNode = actionRow.createData(box.getHtmlNode());
          } else if (!urlMap.isEmpty()) {
              // Only the single key is read here, because the branch is entered only when the map
              // has one entry.
              String key = urlMap.keySet().iterator().next();
              WebFormButton button = new WebFormButton( 2, "show", rsrc.get("actShow"), rsrc.get("actShow"),"show");
              button.setEventHandler("onClick", "location='"+StringEscapeUtils.escapeJavaScript(urlMap.get(key))+"'");
              dataNode = actionRow.createData(button.getHtmlNode());
          }
        }
		// dataNode is either the leading spacer cell or the selection or show cell created above,
		// so the spacer class goes on whichever cell was added last.
		dataNode.setClass("buttonSpacerFirst");
		WebFormButton button = new WebFormButton( 2, "close", desc, desc,"ok");
		button.setEventHandler("onClick", "self.close", null);
		dataNode = actionRow.createData(button.getHtmlNode());
		dataNode.setClass("ioWebFormRightActions");
		row.createData(actionTable);
		return doc.toString();
	}

    public static String getBlobPage(WebletSession session,
                                       Map<String, String> urlMap,
                                       String winTitle,
                                       String url,
                                       String returnUrl,
                                       String selectedLocale,
                                       boolean isImage) {
        CisResourceBundle rsrc = session.getResourceBundle();
        HtmlDocumentNode doc = new HtmlDocumentNode();
        HtmlHeadNode head = doc.createHead();
        head = WebFormUtils.createHeader(head, null);

        head.appendChild(new HtmlNode("TITLE").append(WebFormUtils.getBrowserCaptionTitleScript(session, false)));

        WebFormUtils.setScriptBlob(head, "navigscript.js");
        WebFormUtils.setStyleSheetBlob(head, "licensestyle.css");
        WebFormUtils.setStyleSheetBlob(head, "infostyle.css");
        WebFormUtils.setStyleSheetBlob(head, "buttonsstyle.css");
        HtmlBodyNode body = new HtmlBodyNode(-1, null);
        doc.appendChild(body);

        HtmlTableNode table = new HtmlTableNode(0, 0, 0, null);
        table.setBackgroundColor("#FFFFFF");
        table.setWidthInPercent(100);
        table.setHeightInPercent(100);
        body.appendChild(table);

        // header
        HtmlTableRowNode row = table.createRow();
        HtmlTableNode titleTable = new HtmlTableNode(  2, -1, 0, null);
        titleTable.setWidthInPercent(100);
        HtmlTableRowNode titleRow = titleTable.createRow();
        HtmlTableDataNode dataTitleNode = titleRow.createData();
        dataTitleNode.setClass("topTableSubCaptionCol");
        HtmlNode divNode = new HtmlNode("DIV");
        divNode.appendChild(WebFormUtils.getImageNode("image.clicks.icon.info", null, 12, 12));
        divNode.appendChild(new MlText(" "));
        divNode.appendChild(new MlText(winTitle));
        dataTitleNode.appendChild(divNode);
        row.createData(titleTable);

        row = table.createRow();
        row.createData(new WebFormSpace(0, 15, null).getHtmlNode());

        row = table.createRow();
        row.setAttribute("height", "100%");
        // Image content is shown through an image element and other content in an iframe.
        if (!isImage) {
            WebFormIFrame iframe = new WebFormIFrame("show", url);
            iframe.setWidthInPercent(100);
            iframe.setHeightInPercent(100);
            row.createData(iframe.getHtmlNode());
        } else {
            row.createData(new WebFormImage(url, "").getHtmlNode());
        }

        // adding a language selection and a back button
        row = table.createRow();
        HtmlTableNode actionTable = new HtmlTableNode(-1, -1, 0, null);
        actionTable.setWidthInPercent(100);
        HtmlTableRowNode actionRow = actionTable.createRow();
        HtmlTableDataNode dataNode = actionRow.createData(" ");
        // The language box appears only when there are at least two languages. With one or none,
        // only the back button follows the spacer cell.
        if (urlMap != null && urlMap.size() > 1) {
            WebFormSelect box = new WebFormSelect("", 1, false);
            box.setEventHandler("onChange", "document.location.href=this.value");
            Set set = urlMap.keySet();
            for (Iterator iter = set.iterator(); iter.hasNext(); ) {
                String localeStr = (String) iter.next();
                // The entry matching selectedLocale is preselected. A null selectedLocale
                // preselects nothing.
                if (localeStr.equals(selectedLocale)) {
                    box.addOption(urlMap.get(localeStr), getLanguage(session, localeStr), true);
                } else {
                    box.addOption(urlMap.get(localeStr), getLanguage(session, localeStr));
                }
            }
            dataNode = actionRow.createData(box.getHtmlNode());
        }
		dataNode.setClass("buttonSpacerFirst");
        String desc = rsrc.get("butBack");
		WebFormButton button = new WebFormButton( 2, "back", desc, desc,"ok");
        button.setEventHandler("onClick", "location='" + StringEscapeUtils.escapeJavaScript(returnUrl) + "'");
		dataNode = actionRow.createData(button.getHtmlNode());
		dataNode.setClass("ioWebFormRightActions");
		row.createData(actionTable);
		return doc.toString();
	}

    private static String getLanguage(WebletSession session, String localeStr) {
        // The locale string is converted with a null default, and the display name is then given
        // in the session's language. An unparsable string therefore makes getDisplayLanguage fail
        // on null.
        Locale locale = LocaleUtils.toLocale(localeStr, null);
        return locale.getDisplayLanguage(session.getLocale());
    }

	/**
     * Returns the checkbox to select all items of one site in the table overview.
     *
     * @param paramName name of parameter of checkbox
     * @param btAction  active button submit method
     * @param selected  true if checkbox is selected
     * @return check box
     */
    public static WebFormCheckbox getCheckboxSelectAll(String paramName,
    		String btAction, boolean selected, Map<String, String[]> paramMap, CisResourceBundle rsrc){
        WebFormCheckbox selectAll = new WebFormCheckbox(paramName, "yes");
        selectAll.setChecked(selected, paramMap);
        selectAll.setTitle(rsrc.get("btnSelectAllNone"));
        // btAction is wrapped in single quotes without escaping, and an empty string is passed as
        // the second argument.
        selectAll.setEventHandler("onClick", "localSubmit", new String[]{"'"+ btAction +"'", "''"});
        return selectAll;
    }

    /**
     * Returns the checkbox to select all items of one site in the table overview.
     *
     * @param paramName name of parameter of checkbox
     * @param btAction action of button
     * @param selected true if checkbox is selected
     * @return check box
     */
    public static WebFormCheckbox getCheckboxSelectAll(String paramName,
    		String btAction, boolean selected, CisResourceBundle rsrc){
        // Passes a null parameter map on to the full version.
        return getCheckboxSelectAll(paramName, btAction, selected, null, rsrc);
    }

    /**
     * Returns the shortend text and if shortend a title tag.
     *
     * @param text     full text
     * @param tag      HTML-tag
     * @param len      length of shortend text 
     * @param start    start of shortened text in case of abbreviate or -1 for with given len
     * @return         shortend text
     */
    public static WebFormSinglelineText getTextWithTitle(String text, String tag, int len, int start){
        String shortText = "";
        if (text!=null){
            int textLen = text.length();
            // Shortening applies only when len is at least 1 and below the text length; len 0, a
            // negative len or a text no longer than len is returned unchanged. Example: text
            // "abcdefghij" (length 10), len 4, start 0 gives "abcd...".
            if (len < textLen && len>=1){
                if (start<0){
                    shortText = StringTool.abbreviateString(len, text);
                } else if( start == 0 ){ 
                	// Begin of text - don't add leading ...
                	shortText = text.substring(0, len) + "...";
                } else if( start >= textLen ){
                	// When start lies at or beyond the end, the last len characters are shown
                	// instead of an empty string. Example: length 10, len 4, start 12 gives
                	// "...ghij". The false branch cannot be reached here because the enclosing
                	// check already requires len < textLen.
                	shortText = (textLen > len) ? "..." + text.substring(textLen - len) : ""; // Don't show an empty text
                } else if (start+len > textLen){
                	shortText = "..." + text.substring(start);
                }
                else
                    shortText = "..."+text.substring(start, start+len);
            }
            else
                shortText = text;
        }
        // The full text is kept as the title only when the displayed text differs from it, so an
        // unshortened text gets no redundant tooltip. A null text gives an empty display text and
        // a null title.
        if (shortText.equals(text))
            text = null;
        return new WebFormSinglelineText(shortText, tag, text);
    }

    /**
     * Returns the shortend text and if shortend a title tag.
     *
     * @param text   full text
     * @param len    length of shortend text
     * @return       shortend text
     */
    public static WebFormSinglelineText getTextWithTitle(String text, int len){
        // A start of -1 selects the abbreviation path.
        return getTextWithTitle(text, null, len, -1);
    }

    /**
     * This method creates an array with clickable anchor and an appendant
     * image which symbolizes the sorting order.
     * If the state of the sorting-anchor is inactive then the webform is updated
     * with the new state. A image which shows an other sorting order will be used.
     * In addition a parameter with int value in shown.
     * If the sort mode is negative, only a text without sorting information is created.
     *
     * @param method       The method which is executed by clicking on the anchors
     * @param sortMode     The sorting going with the anchor ( ascending size, ...)
     * @param description  The text which the anchor shows
     * @param initValue    The initial state of the ascending anchor
     * @param parameter    The Array of parameter for the anchor
     * @return             array of Actions with sorting anchor and appendant image
     */
    public static WebFormElement[] getSortingAnchor(String method, int sortMode, String description, int initValue, String[][] parameter){
        if (method == null)
            method = "btSort"; // button helper for sorting
        // The result always has two elements: the label or anchor first, then the sort image or
        // null.
        WebFormElement[] elem = new WebFormElement[2];
        if (sortMode > -1){
        	String image = IMAGE_ASC_INACTIVE;
            // Clicking the column that is already sorted by initValue offers initValue+1 next.
            // Clicking the column sorted by initValue+1 offers initValue again. Any other current
            // mode resets to initValue with the inactive image. Example: initValue 4, sortMode 4
            // sends 5 with the descending image; sortMode 5 sends 4 with the ascending image;
            // sortMode 7 sends 4.
            if (sortMode == initValue){
                image = IMAGE_DESCEDING;
                sortMode ++;
            } else if (sortMode == initValue+1){
            	image = IMAGE_ASCEDING;
            	sortMode --;
            }else{
                sortMode = initValue;
            }
            String[][] parameters= null;
            if (parameter != null){
                // The sort parameter is always placed first, ahead of the caller's parameters.
                parameters = (String[][]) ArrayUtils.addAll(
                        new String[][]{{PARAM_SORT,Integer.toString(sortMode)}},
                        parameter);
            }
            else
                parameters = new String[][]{{PARAM_SORT,Integer.toString(sortMode)}};
            elem[0] = new WebFormAnchor(method, description, parameters);
            elem[1] = new WebFormImage(image, null,12, 12, true);
        }
        else{
            // A negative sortMode produces plain text and no image, so callers must accept a null
            // second element.
            elem[0] = new WebFormSinglelineText(description);
            elem[1]= null;
        }
        return  elem;
    }


    public static WebFormTable getPopupTable(WebForm form, String popupName){
        WebFormTable tableOut = new WebFormTable();
        tableOut.setCellPadding(1);
        tableOut.setCellSpacing(1);
        tableOut.setBGColor("#999999");

        WebFormTable table = new WebFormTable();
        table.setCellPadding(3);
        table.setCellSpacing(0);
        table.setBorder(0);
        table.setBGColor("#DBDBDB");
        tableOut.createAndAppendCell(table);

        WebFormDIV divElement = new WebFormDIV(popupName, tableOut);
        divElement.setCssClass("popupMenu");
        divElement.setAttribute("onMouseOver", "javascript:overpopupmenu=true;");
        divElement.setAttribute("onMouseOut", "javascript:overpopupmenu=false;");
        // The popup DIV is stored in the form, while the returned inner table is where callers add
        // the popup entries.
        form.setElementDIV(divElement);

        return table;
    }
    
    public static void setDIVnode(WebForm form, String popupName, String css){
        // The DIV is created without content and without a header. The hover handlers keep the
        // global overpopupmenu flag current, just as in getPopupTable.
        WebFormDIV divElement = new WebFormDIV(popupName, null);
        divElement.setHeader(false);
        if( css != null )
        	divElement.setCssClass(css);
        divElement.setAttribute("onMouseOver", "javascript:overpopupmenu=true;");
        divElement.setAttribute("onMouseOut", "javascript:overpopupmenu=false;");

        form.setElementDIV(divElement);
    }

    /**
     * Appending a table cell with an action that is displayed as an image and a description.
     * A call of the localSubmit method is used inside this action.
     *
     * @param table  Table that is extended
     * @param image  Image that is attached to the action
     * @param action Name of the action, also used as id of the cell
     * @param name   Displayed text
     * @param parameter Name of the request parameter that is submitted
     */
    public static void appendAction(WebFormTable table, String image, String action, String name, String parameter, String title){
        // The script receives the action name and a query fragment whose parameter value is the
        // fixed string "xxx".
        String[] parameters = new String[]{"'" + action + "'", "'?" + parameter + "=" + "xxx" + "'"};
        appendAction(table, image, action, name, "localSubmit", parameters, title);
    }

    /**
     * Appending a table cell with an action that is displayed as an image and a description.
     *
     * @param table      Table that is extended
     * @param image      Image that is attached to the action
     * @param action     Name of the action, also used as id of the cell
     * @param name       Displayed text
     * @param method     Script srcipt method that is called
     * @param parameters Parameter for the script method
     */
    public static void appendAction(WebFormTable table, String image, String action, String name, String method, String[] parameters, String title){
        WebFormTableCell cellimg = table.createAndAppendCell(new WebFormImage(image, null, 19, 19, true));
        // Without an action the cell gets no id, no click handler and no hover handlers, and it is
        // styled as disabled.
        if(action != null){
            // The image cell's id is the action plus "_img". updateButtonAttributeJS builds its
            // lookup from this same pattern.
            cellimg.setId(action+"_img");
        }
        cellimg.setBgColor("#cecece");
        WebFormTableCell cell = table.createAndAppendCell(new WebFormSinglelineText(name, null, title));
        cell.setBgColor("#DBDBDB");
        if(action != null){
            cell.setId(action);
            cell.setEventHandler("onClick", method, parameters);
            cell.setNodeAttribute("onMouseOver", "popup_css('"+action+"', true );");
            cell.setNodeAttribute("onMouseOut",  "popup_css('"+action+"', false );");
        } else {
            cell.setCssClass("ioWebFormTblDataCenterDisable");
        }
    }

    /**
     * Returns "disable" text object with the text as parameter.
     *
     * @param text text that the object shows
     * @param tagName name of the tag that is to produce
     * @param title text that is shown by help helper
     * @return text
     */
    public static WebFormSinglelineText getDisableText(String text, String tagName, String title){
        WebFormSinglelineText singleText = new WebFormSinglelineText(text, tagName, title);
        singleText.setColor("#7a7077");
        return singleText;
    }

    public static void setPopupAnchor(WebletSession session, WebFormTable table,
    			String popupName, String idxStr, CisResourceBundle rsrc, String css){
        WebFormImageAnchor anchor = new WebFormImageAnchor("", "image.reddot.dir",
                rsrc.get("hflShowAction"), -1, -1, null, null, new String[][]{new String[]{}});
        // The popup name and index are quoted into the handler without escaping.
        anchor.setEventHandler("onClick", "create_popup_menu", new String[]{"this", "event", "'"+popupName+"'", "'"+idxStr+"'"});
        table.createAndAppendCell(anchor, css);
    }
    
    /**
     * Update attributes for disable button.
     * 
     * @param buttonID id of button
     * @param imgName name of image action
     * @param isDisable true if you want to disabel button
     * @return script code
     */
    public static String updateButtonAttributeJS(String buttonID, String imgName, boolean isDisable){
    	StringBuilder js = new StringBuilder();
    	// The button id must match both the text cell and its "_img" image cell as written by
    	// appendAction.
    	js.append("   var obj=document.getElementById('" + buttonID+"');\n");
    	if (isDisable){
    		js.append("   obj.style.color = '#666666';\n");    		
    	}
    	else{
    		js.append("   obj.style.color = '#000000';\n");
    	}
    	// Disabled state is recorded in a custom "disabledJS" attribute holding "true" or "false",
    	// not in the standard disabled property.
    	js.append("   obj.setAttribute('disabledJS','" + String.valueOf(isDisable)+"');\n");
    	js.append("   document.getElementById('" + buttonID+"_img').src ='" +getJSImagePath(imgName, isDisable)+"';\n");
    	return js.toString();
    }
    
    /**
     * Returns uri of action with inactive status if isDisable is true.
     * @param name of action
     * @param isDisable is disable 
     * @return image uri
     */
    public static String getJSImagePath(String name, boolean isDisable){
    	StringBuilder url = new StringBuilder();
    	url.append(ServerInfoImpl.getInstance().getIdeaAbsolutePrefix());
    	// The language segment of the path is always "en".
    	url.append("/ibr/").append("SID-en")
    		.append("/get/");
    	// Disabled actions use the image name with an "_inactive" suffix. Example: name "delete"
    	// with isDisable true gives "image.action.delete_inactive".
    	url.append("image.action."+name+(isDisable?"_inactive":""));
        return url.toString();
    }

}
