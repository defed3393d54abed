package de.elvotec.idea.bb.weblet.support.webform;

import com.weldero.deliveryserver.security.dialogtoken.DialogToken;
import com.weldero.deliveryserver.security.dialogtoken.DialogTokenUtils;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.LocaleUtils;
import de.elvotec.common.util.ReflectionHelper;
import de.elvotec.idea.bb.client.WebletSessionUtils;
import de.elvotec.idea.bb.div.BuildProperties;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.server.ServerLicenses;
import de.elvotec.idea.bb.weblet.support.IdeaSessionData;
import de.elvotec.idea.bb.weblet.support.MenuContext;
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
import de.elvotec.xmaps.project.ProjectPropertyUtils;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringEscapeUtils;

/**
 * Web form utilities.
 *
 */
@RevisionInfo(revision = "$Revision: 67897 $", name = "$Name: 16.0.0.687_201612052302 $")
public class WebFormUtils {

    /**
     * Private constructor.
     */
    private WebFormUtils() {
    }

    /**
     * Constructor signature.
     */
    private static final Class<?>[] WEBFORMCONSTRUCTOR_SIGNATURE = {WebletSession.class};

    /**
     * Constructor signature.
     */
    private static final Class<?>[] WEBFORMCONSTRUCTOR_SIGNATURE2 = {
            WebletSession.class, String.class, String.class, String.class};

    /**
     * Constant sort parameter.
     */
    public static final String PARAM_SORT = "paramSort";
    /**
     * Constant ascending image.
     */
    private static final String IMAGE_ASCEDING = "image.sort.ascending.active";
    /**
     * Constant descending image.
     */
    private static final String IMAGE_DESCEDING = "image.sort.descending.active";
    /**
     * Constant not sorted image.
     */
    private static final String IMAGE_ASC_INACTIVE = "image.sort.ascending.inactive";

    /**
     * Returns a new instance of a web form.
     *
     * @param webletSession Instance for the current weblet session
     * @return New instance of a web form
     */
    public static WebForm newInstance(final WebletSession webletSession) {
        // WebFormImpl is loaded by name through reflection; its constructor must match
        // WEBFORMCONSTRUCTOR_SIGNATURE exactly, one WebletSession.
        final WebForm result = (WebForm) ReflectionHelper.newInstance(
                "WebFormUtils",
                "de.elvotec.idea.bb.weblet.support.webform.WebFormImpl",
                WEBFORMCONSTRUCTOR_SIGNATURE,
                new Object[]{webletSession});
        return result;
    }

    /**
     * Returns a new instance of a web form.
     *
     * @param session   Instance for the current weblet session
     * @param aFormId   ID of the form. Since only one form can be displayed in a dialog, the
     *                  ID can be "".
     * @param aMajTitle Major title displayed at the upper half of the page. If not specified,
     *                  the major title is omitted.
     * @param aMinTitle Minor title displayed at the right bottom corner of the upper half
     *                  of the page. If not specified, the minor title is oimitted.
     * @return New instance of a web form
     */
    public static WebForm newInstance(
            final WebletSession session,
            final String aFormId,
            final String aMajTitle,
            final String aMinTitle) {
        // The target constructor must take WebletSession and three Strings in this order, matching
        // WEBFORMCONSTRUCTOR_SIGNATURE2.
        final WebForm result = (WebForm) ReflectionHelper.newInstance(
                "WebFormUtils",
                "de.elvotec.idea.bb.weblet.support.webform.WebFormImpl",
                WEBFORMCONSTRUCTOR_SIGNATURE2,
                new Object[]{session, aFormId, aMajTitle, aMinTitle});
        return result;
    }

    /**
     * Returns script to set a browser window caption.
     *
     * @param session    Instance for the current weblet session
     * @param webletName Name of the weblet
     * @param top        If true, the <code>top.document.title</code> is set. If false only caption
     *                   value is returned.
     * @return Script to set a browser window caption
     */
    public static String getBrowserCaptionTitleScript(
            final WebletSession session,
            final String webletName,
            final boolean top) {
        // The weblet named "iauth" always gets the fixed product title, regardless of top and of
        // the session, so the non-top caller receives a script line here too.
        if ("iauth".equals(webletName)) {
            return "top.document.title = 'OpenText Delivery Server "
                    + BuildProperties.getVersion() + "';\n";
        }

        final StringBuilder buffer = new StringBuilder(); // Action buffer
        if (session != null) {
            final CisResourceBundle rsrc = session.getResourceBundle();
            // User
            if (session.getSessionUserData().getUser() != null) {
                final String vendor = "Delivery Server";
                final String login = session.getSessionUserData().getUser().getLogin();
                // Empty and "anonymous" logins add no user part; the project and license parts
                // below are then appended anyway, so the caption may start with " - ".
                if (login != null && login.length() > 0 && !"anonymous".equals(login)) {
                    buffer.append(vendor)
                            .append(" - ")
                            .append(rsrc.get("lblUser"))
                            .append(": ")
                            .append(login);
                }
            }
            // Project
            final String project = (String) session.getValue("xmaps.project.id");
            // The project is left out of the caption while the admin menu flag is set in the
            // session.
            if (session.getValue("cis.adminmenu") == null
                    && project != null
                    && project.length() > 0) {
                buffer.append(" - ")
                        .append(rsrc.get("lblProject"))
                        .append(": ")
                        .append(project);
            }
            // Developer license
            final boolean checkDeveloperLicense = (Startup.getDiscoverSingleton()
                    .get(ServerLicenses.class)).hasLimitedDeveloperLicense();
            if (checkDeveloperLicense) {
                final String isDeveloperLicense = rsrc.get("hflIsDeveloperLicense");
                buffer.append(" (").append(isDeveloperLicense).append(")");
            }
        }

        if (top) {
            // An empty caption would blank the window title, so the product name and version are
            // used instead; the non-top result may still be empty.
            if (buffer.length() == 0) {
                buffer.append("OpenText Delivery Server ").append(BuildProperties.getVersion());
            }
            // The caption is escaped because it is placed inside a single-quoted JavaScript string
            // and may contain logins or resource text with quotes.
            return "top.document.title = '"
                    + StringEscapeUtils.escapeJavaScript(buffer.toString())
                    + "';\n";
        } else {
            return buffer.toString();
        }
    }

    /**
     * Updates menu context data.
     *
     * @param session Instance for the current web session data
     */
    public static void updateMenuContext(final WebletSession session) {
        final MenuContext context =
                (MenuContext) session.getIdeaSessionData()
                        .getContext(IdeaSessionData.Context.MENU);

        if (context != null) {
            final String project = (String) session.getValue("xmaps.project.id");
            // With no project in the session the default project is stored in it, so later calls
            // see a project and take the last branch.
            if (project == null) {
                // No project
                final String defProject = ProjectPropertyUtils.getDefaultProject();
                if (defProject == null) {
                    // No default project
                    if ("project".equals(context.getSectionName())) {
                        context.setSectionName("user");
                    }
                    context.setDefaultProject(null);
                    session.removeValue("pfs.xmaps.default.project");
                } else {
                    // Default project found
                    context.setProject(defProject); // Use default project
                    session.putValue("xmaps.project.id", defProject);
                }
            } else {
                context.setProject(project);
            }
        }
    }

    /**
     * Appends the dialog token to the action URL. In case there is an URL fragment
     * (anchor) the dialog token parameter is appended right before the URL fragment.
     * The query string to append is computed as follows:
     * <ul><li>No existing query string: Append &quot;?txDialogToken=&lt;token&gt;&quot;
     * <li>Query string with trailing &quot;?&quot;: Append &quot;txDialogToken=&lt;token&gt;&quot;
     * <li>Query string with trailing &quot;&amp;&quot;: Append &quot;txDialogToken=&lt;token&gt;&quot;
     * <li>Query string without trailing separator: Append &quot;&amp;txDialogToken=&lt;token&gt;&quot;
     * </ul>
     * The url might already contain a dialog token parameter. In this case the URL
     * is returned unchanged.
     *
     * @param session Instance for the current weblet session
     * @param frame   Frame the dialog token is valid for
     * @param url     URL to append the dialog token to
     * @return <code>url</code> with the <code>txDialogToken</code> parameter
     */
    public static String appendDialogToken(final WebletSession session, final WebFormConstants.Frame frame,
                                           final String url) {
        String result = url;
        // Check if DialogToken is already present
        final int dtIdx = url.indexOf("txDialogToken=");
        if (dtIdx < 0) {
            // If actionURL contains an URL fragment (typically like "#formId")
            // then cut it off and keep it for later
            final DialogToken dt = DialogTokenUtils.getValidDialogToken(
                    session.getSessionUserData().getDialogTokenData(),
                    frame);
            // The token is obtained before the URL is parsed; it comes from the session's dialog
            // token data for the given frame.
            final String reqParam = "txDialogToken=" + dt.toString();
            // The fragment must be cut off before the query is located, otherwise the token would
            // land after the "#" and never reach the server. Example: "a?x=1#f" becomes
            // "a?x=1&txDialogToken=<token>#f".
            final int anchorIndex = result.indexOf('#');
            String anchor = "";
            if (anchorIndex > -1) {
                anchor = result.substring(anchorIndex);
                result = result.substring(0, anchorIndex);
            }
            // React on any "?" present
            String queryString;
            // Only the first "?" splits the path from the query; a trailing "?" or "&" is reused
            // as the separator so no empty parameter is produced.
            final int qmIdx = result.indexOf('?');
            if (qmIdx > -1) {
                queryString = result.substring(qmIdx);
                result = result.substring(0, qmIdx);
                if (queryString.equals("?")) {
                    queryString = '?' + reqParam;
                } else {
                    if (queryString.endsWith("&")) {
                        queryString += reqParam;
                    } else {
                        queryString += '&' + reqParam;
                    }
                }
            } else {
                queryString = '?' + reqParam;
            }
            // Combine again
            result += queryString + anchor;
        }
        return result;
    }

    /**
     * Completes the head of a page.
     *
     * @param head       Head of the page
     * @param webletInfo Information of the weblet call, may be null
     * @return the head
     * @see WebFormElementUtils#createHeader(HtmlHeadNode, String)
     */
    public static HtmlHeadNode createHeader(final HtmlHeadNode head, final String webletInfo) {
        return WebFormElementUtils.createHeader(head, webletInfo);
    }

    /**
     * Appends a link to a style sheet to the head; the URL has no session language.
     *
     * @param head Head of the page
     * @param name File name of the style sheet
     * @see WebFormElementUtils#setStyleSheetBlob(de.elvotec.util.Requestor, HtmlHeadNode, String)
     */
    public static void setStyleSheetBlob(final HtmlHeadNode head, final String name) {
        WebFormElementUtils.setStyleSheetBlob(null, head, name);
    }

    /**
     * Appends a script to the head; the URL has no session language.
     *
     * @param head Head of the page
     * @param name File name of the script
     * @see WebFormElementUtils#setScriptBlob(de.elvotec.util.Requestor, HtmlHeadNode, String)
     */
    public static void setScriptBlob(final HtmlHeadNode head, final String name) {
        WebFormElementUtils.setScriptBlob(null, head, name);
    }

    /**
     * Returns a whole web page as string to be displayed as HTML page.
     *
     * @param aSession   Instance for the current weblet session
     * @param element    Element to be put on the html page
     * @param webletName Name of the weblet
     * @return Whole web page as string to be displayed as HTML page
     */
    public static String getHtmlString(final WebletSession aSession,
                                       final WebFormElement element,
                                       final String webletName) {
        return getHtmlString(aSession, element, webletName, null, null);
    }

    /**
     * Returns a whole web page as string to be displayed as HTML page.
     *
     * @param session      Instance for the current weblet session
     * @param element      Element to be put on the html page
     * @param webletName   Name of the weblet
     * @param webletAction Name of the weblet action. If not null the element is wrapped by a http form
     * @param target       Target frame
     * @return Whole web page as string to be displayed as HTML page
     */
    public static String getHtmlString(final WebletSession session,
                                       final WebFormElement element,
                                       final String webletName,
                                       final String webletAction,
                                       final WebFormConstants.Frame target) {
        final HtmlDocumentNode doc = new HtmlDocumentNode();
        HtmlHeadNode head = doc.createHead();
        head = WebFormElementUtils.createHeader(head, webletName);
        // Style shets and scripts
        WebFormElementUtils.setStyleSheetBlob(session, head, "naviiframestyle.css");
        WebFormElementUtils.setScriptBlob(session, head, "iframescript.js");

        final HtmlBodyNode body = new HtmlBodyNode(-1, null);
        body.setBackgroundColor("#E6E6E6");
        doc.appendChild(body);

        final HtmlNode tooltipNode = new HtmlNode("DIV");
        tooltipNode.setId("tooltip");
        tooltipNode.setClass("tooltip");
        body.appendChild(tooltipNode);

        // Only with an action is the element wrapped in the post form named "ioForm"; without a
        // target the form posts to the control frame.
        if (webletAction != null) {
            final HtmlFormNode form = new HtmlFormNode();
            body.appendChild(form);
            form.setMethod("post");
            form.setName("ioForm");
            form.setAction(WebletSessionUtils.buildUrl(session, webletName, webletAction));
            if (target != null) {
                form.setTarget(target);
            } else {
                form.setTarget(WebFormConstants.Frame.CONTROL);
            }
            form.appendChild(element.getHtmlNode());
            form.appendChild(new WebFormHiddenField("button", "btExec").getHtmlNode());
            // The token field holds a placeholder value rather than a real token; it is written as
            // the literal shown here.
            form.appendChild(new WebFormHiddenField("txDialogToken",
                    "#rde1738token#").getHtmlNode());
        } else {
            body.appendChild(element.getHtmlNode());
        }
        return doc.toString();
    }

    /**
     * Returns a page with javascript to display preview frames.
     *
     * @param session    Instance for the current weblet session
     * @param webletName Name of the weblet
     * @param debug      Enable the debug preview
     * @param dynament   If true, the top preview frame is not updated
     * @return Page with javascript to display preview frames.
     */
    public static String getPreviewControlFrame(
            final WebletSession session,
            final String webletName,
            final boolean debug,
            final boolean dynament) {
        final HtmlDocumentNode doc = new HtmlDocumentNode();
        HtmlHeadNode head = doc.createHead();
        doc.createBody();
        head = WebFormElementUtils.createHeader(head, null);

        final HtmlScriptNode script = new HtmlScriptNode("JavaScript");

        // The millisecond timestamp makes each generated frame URL distinct, so the browser
        // reloads the frames instead of reusing a cached page.
        final String timeStamp = "?time=" + System.currentTimeMillis();

        final StringBuilder buffer = new StringBuilder();
        buffer.append("function updateFrame() {\n");
        // When dynament is set the top preview frame is left as it is; only debug mode refreshes
        // the left and right frames.
        if (!dynament) {
            buffer.append(" parent.").append(WebFormConstants.Frame.PREVIEW_TOP.getTarget())
                    .append(".location.href=\"");
            buffer.append(WebletSessionUtils.buildUrl(session, webletName, "frame/preview/top",
                    DialogToken.REQUESTPARAMETERPLACEHODLER));
            buffer.append('&').append(timeStamp);
            buffer.append("\";\n");
        }
        if (debug) {
            buffer.append(" parent.").append(WebFormConstants.Frame.PREVIEW_LEFT.getTarget())
                    .append(".location.href=\"");
            buffer.append(WebletSessionUtils.buildUrl(session, webletName, "frame/preview/left",
                    DialogToken.REQUESTPARAMETERPLACEHODLER));
            buffer.append('&').append(timeStamp);
            buffer.append("\";\n");

            buffer.append(" parent.").append(WebFormConstants.Frame.PREVIEW_RIGHT.getTarget())
                    .append(".location.href=\"");
            buffer.append(WebletSessionUtils.buildUrl(session, webletName, "frame/preview/right",
                    DialogToken.REQUESTPARAMETERPLACEHODLER));
            buffer.append('&').append(timeStamp);
            buffer.append("\";\n");
        }
        buffer.append("}\n");

        // The caption script runs when the page loads, while updateFrame only runs when it is
        // called.
        buffer.append(getBrowserCaptionTitleScript(session, webletName, true));
        script.addScriptCode(buffer.toString());
        head.appendChild(script);
        return doc.toString();
    }

    /**
     * Returns a whole web page as string.
     *
     * @param session      Instance for the current weblet session
     * @param element      Element to be put on the html page
     * @param aWebletName  Name of the weblet
     * @param aWebletAction Name of the weblet action. If not null the element is wrapped by a http form
     * @param target       Target frame
     * @param bodyAttributes Name/value pairs of the body attributes.
     * @param popupID      Menu identifier
     * @param cssFileName
     * @param scriptFileName
     * @param bodyCss
     * @param popupCss
     * @param bgColor
     * @param webletInfo
     * @return Html page as string
     */
    public static String getPageAsString(
            final WebletSession session,
            final WebFormElement element,
            final String aWebletName,
            final String aWebletAction,
            final WebFormConstants.Frame target,
            final String[][] bodyAttributes,
            final String popupID,
            final String cssFileName,
            final String scriptFileName,
            final String bodyCss,
            final String popupCss,
            final String bgColor,
            final String webletInfo) {
        final HtmlDocumentNode doc = new HtmlDocumentNode();
        HtmlHeadNode head = doc.createHead();
        head = WebFormElementUtils.createHeader(head, webletInfo);

        // The emptyUrl script is added first in the head, before any script file given by the
        // caller.
        appendPopupScriptNode(session, aWebletName, head);

        // Set script and css blob
        if (scriptFileName != null) {
            WebFormElementUtils.setScriptBlob(session, head, scriptFileName);
        }
        if (cssFileName != null) {
            WebFormElementUtils.setStyleSheetBlob(session, head, cssFileName);
        }

        HtmlBodyNode body = new HtmlBodyNode(-1, null);
        doc.appendChild(body);

        // Set body attributes with method setAttribute;
        if ((bodyAttributes != null)) {
            // Only exactly two-element pairs are applied as name and value; null or malformed
            // entries are skipped without error.
            for (String[] bodyAttribute : bodyAttributes) {
                if (bodyAttribute != null
                        && bodyAttribute.length == 2) {
                    body.setAttribute(bodyAttribute[0], bodyAttribute[1]);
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

        // Form for submitting the page
        if (aWebletAction != null) {
            final HtmlFormNode form = new HtmlFormNode();
            body.appendChild(form);
            form.setMethod("post");
            form.setName("ioForm");
            form.setAction(WebletSessionUtils.buildUrl(session, aWebletName, aWebletAction));
            if (target != null) {
                form.setTarget(target);
            } else {
                form.setTarget(WebFormConstants.Frame.CONTROL);
            }
            form.appendChild(element.getHtmlNode());
            form.appendChild(new WebFormHiddenField("button", "btExec").getHtmlNode());
            form.appendChild(new WebFormHiddenField("txDialogToken",
                    "#rde1738token#").getHtmlNode());
        } else {
            body.appendChild(element.getHtmlNode());
        }
        return doc.toString();
    }

    /**
     * @param parent
     * @param url
     * @return String this String content a java script function.
     */
    public static String updateFrame(final String parent, final String url) {
        final HtmlDocumentNode doc = new HtmlDocumentNode();
        HtmlHeadNode head = doc.createHead();
        doc.createBody();
        head = WebFormElementUtils.createHeader(head, null);

        final HtmlScriptNode script = new HtmlScriptNode("JavaScript");

        final StringBuilder buffer = new StringBuilder();
        // With a null parent the script navigates the current window itself.
        if (parent != null) {
            buffer.append(parent).append(".");
        }
        buffer.append("location.href=\"")
                .append(url)
                .append("\";");

        script.addScriptCode(buffer.toString());
        head.appendChild(script);
        return doc.toString();
    }

    /**
     * @param scriptType
     * @param scriptContent
     * @return String this String content a script node.
     */
    public static String getScriptNode(final String scriptType, final String scriptContent) {
        final HtmlScriptNode script = new HtmlScriptNode(scriptType);
        script.addScriptCode(scriptContent);
        return script.toString();
    }

    /**
     * Appends a script defining the URL of the empty frame to the tag head.
     *
     * @param session    as {@link WebletSession}, current weblet session.
     * @param aWebletName name of weblet
     * @param head  A tag head of a web form
     */
    private static void appendPopupScriptNode(final WebletSession session, final String aWebletName,
                                              final HtmlHeadNode head) {
        final HtmlScriptNode script = new HtmlScriptNode("JavaScript");
        final StringBuilder buffer = new StringBuilder();
        // The URL carries the dialog token placeholder instead of a concrete token.
        final String emptyUrl = WebletSessionUtils.buildUrl(session, aWebletName, "frame/empty",
                DialogToken.REQUESTPARAMETERPLACEHODLER);
        buffer.append("      var emptyUrl = \"").append(emptyUrl).append("\";\n");
        script.addScriptCode(buffer.toString());
        head.appendChild(script);
    }

    //CHECKSTYLE:OFF
    // cyclomatic complexity
    public static WebFormTable buildMessageBox(final WebletSession session,
                                               final String message,
                                               final String infoTitle,
                                               final int type,
                                               final String[][] parameters
    ) {
        // Message type: 1 warning, 2 error, 3 question, otherwise information
        String typeInfo;
        String iconName;
        final CisResourceBundle rsrc = session.getResourceBundle();
        // Type 3 also decides the buttons below: Yes and No instead of a single Cancel. Any value
        // other than 1 to 3 is shown as information.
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

        final WebFormTable table = new WebFormTable(session);
        table.setWidthInPercent(100);
        table.setCellPadding(50);
        table.setCellSpacing(0);
        table.setHAlign(1);

        final WebFormTable boxTable = new WebFormTable(session);
        table.createAndAppendCell(boxTable);
        table.appendRow();
        boxTable.setCellPadding(0);
        boxTable.setCellSpacing(0);
        boxTable.setHAlign(1);

        boxTable.setCssClass("boxBorder1");

        final WebFormTable headerTable = new WebFormTable(session);
        boxTable.createAndAppendCell(headerTable);
        boxTable.appendRow();
        headerTable.setBackground(WebFormElementUtils.buildSource(session, "image.dialog_bg_middle"));
        headerTable.setWidthInPercent(100);
        headerTable.setCssClass("topTableCaptionCol");
        headerTable.setCellPadding(2);
        headerTable.setCellSpacing(0);

        headerTable.setBorder(0);

        WebFormTableCell cell = headerTable.createAndAppendCell("");
        cell.setWidth(5);
        headerTable.createAndAppendCell(typeInfo);

        boxTable.appendRow();
        final WebFormTable infoTable = new WebFormTable(session);
        boxTable.createAndAppendCell(infoTable);
        boxTable.appendRow();
        infoTable.setCssClass("contentTableOuter");
        infoTable.setCellPadding(3);
        infoTable.setCellSpacing(0);

        infoTable.setBorder(0);
        infoTable.createAndAppendCell(new WebFormImage(session, "image.clicks.icon.info",
                null, 12, 12, true));
        cell = infoTable.createAndAppendCell(infoTitle);
        cell.setMaxWidth();

        final WebFormTable messageTable = new WebFormTable(session);
        boxTable.createAndAppendCell(messageTable);
        boxTable.appendRow();
        messageTable.setCellPadding(0);
        messageTable.setCellSpacing(5);

        messageTable.setBorder(0);
        messageTable.setWidthInPercent(100);
        messageTable.setBGColor("#FFFFFF");

        final WebFormTable innerTable = new WebFormTable(session);
        cell = messageTable.createAndAppendCell(innerTable);
        cell.setVAlign(0);

        innerTable.setCellPadding(0);
        innerTable.setCellSpacing(5);

        innerTable.setBorder(0);
        innerTable.setWidthInPercent(100);

        innerTable.setCssClass("boxBorder2");
        innerTable.setBGColor("#F1F1F1");

        cell = innerTable.createAndAppendCell(new WebFormImage(session, iconName,
                typeInfo, true));
        cell.setColSpan(1);
        cell.setHAlign(0);
        cell.setVAlign(1);

        innerTable.createAndAppendCell(new WebFormSpace(session));
        innerTable.createAndAppendCell(new WebFormMultilineText(message, "SPAN"));

        final WebFormTable buttonTable = new WebFormTable(session);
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
        // Both question buttons and the cancel button receive the same caller parameters.
        if (type == 3) {
            cell = buttonTable.createAndAppendCell(new WebFormAction(session, "ok", "btConfirmmsg",
                    rsrc.get("btnYes"), parameters, rsrc.get("btnYes")));
            cell.setCssClass("ioWebFormRightActions");
            cell = buttonTable.createAndAppendCell(new WebFormAction(session, "no", "btNegatemsg",
                    rsrc.get("btnNo"), parameters, rsrc.get("btnNo")));
            cell.setCssClass("ioWebFormRightActions");
        } else {
            cell = buttonTable.createAndAppendCell(new WebFormAction(session, "cancel", "btCancelmsg",
                    rsrc.get("btnCancel"), parameters, null));
            cell.setCssClass("ioWebFormRightActions");
        }
        return table;
    }
    //CHECKSTYLE:ON

    /**
     * @param mainTable
     * @param panelTitle
     * @param bgColor The cell of table can set the background color with the value
     *                of parameter 'bgColor'. If set null, the cell can't set the background color.
     * @see #createPanelTable(WebletSession, WebFormTable, String, String)
     */
    public static WebFormTable createPanelTable(final WebFormTable mainTable,
                                                final String panelTitle,
                                                final String bgColor) {
        return createPanelTable(null, mainTable, panelTitle, bgColor);
    }

    /**
     * Creats a panel table with a single panel. The generic table used to build a panel
     * can be accessed using {@link de.elvotec.idea.bb.weblet.support.webform.WebFormPanel#createTable()}
     *
     * @param session
     * @param mainTable
     * @param panelTitle
     * @param bgColor
     *                  The cell of table can set the background color with the value of parameter 'bgColor'.
     *                  If set null, the cell can't set the background color.
     * @return Returns a generic table to insert panel action.
     */
    public static WebFormTable createPanelTable(final WebletSession session,
                                                final WebFormTable mainTable,
                                                final String panelTitle,
                                                final String bgColor) {
        final WebFormTable panelTable = new WebFormTable(session);
        mainTable.createAndAppendCell(panelTable, "ioWebFormTblLabelLeftTop");
        panelTable.setWidthInPercent(100);
        panelTable.setHeightInPercent(100);
        if (bgColor != null) {
            //	bgColor : Table set the table cell bgcolor.
            panelTable.setBGColor(bgColor);
        }

        final WebFormPanel panel = new WebFormPanel(session, panelTitle);
        panel.setCssHeader("ioWebFormPanelHeader");
        panel.setHeight("100%");
        panelTable.createAndAppendCell(panel);

        final WebFormTable table = panel.createTable();
        table.setWidthInPercent(100);
        table.setCssClass("ioWebFormGenericTable");

        return table;
    }

    /**
     * Returns a icon name.
     *
     * @param hasChilds
     * @param isNext
     * @param clicked   If folder has already been opened (clicked) return true.
     * @return a icon name.
     */
    public static String getNodeIcon(final boolean hasChilds, final boolean isNext, final boolean clicked) {
        //Image. Determine the node image
        String image;
        if (hasChilds) {
            if (clicked) {
                //is there any next item?
                if (isNext) {
                    image = "imageOpenedMiddle";
                } else {
                    image = "imageOpenedLast";
                }
            } else {
                //is there any next item?
                if (isNext) {
                    image = "imageClosedMiddle";
                } else {
                    image = "imageClosedLast";
                }
            }
        } else {
            //is there any next item?
            if (isNext) {
                image = "imageLineMiddleRight";
            } else {
                image = "imageLineLast";
            }
        }
        return image;
    }

    /**
     * @param itemAnchor
     * @param d
     * @return tag String
     */
    public static String getAnchorTag(final int itemAnchor, final int d) {
        String urlTag = null;
        // A tag is only produced when the anchor lies more than two positions past d; the result
        // is the distance itemAnchor - d, so itemAnchor 10 and d 3 give "7", while itemAnchor 5
        // and d 3 give null.
        if (itemAnchor > d + 2) {
            urlTag
                    = String.valueOf(itemAnchor - d);
        }
        return urlTag;
    }

    /**
     * Adds the tree line image for one indent level if <code>display</code> is set.
     *
     * @param imageList
     * @param isNext
     * @param display
     */
    public static void updateImageList(final List<String> imageList,
                                       final boolean isNext, final boolean display) {
        //update image list
        if (display) {
            if (isNext) {
                imageList.add("imageLineMiddle");
            } else {
                imageList.add("shim");
            }
        }
    }

    /**
     * Creates a tabulator with the size of the tab image
     * and title.
     *
     * @param session    Instance for the current weblet web session.
     * @param submit     Submit event handler.
     * @param icon       Icon on tabulator to show.
     * @param text       Text of the tabulator
     * @param title      Title of the tabulator
     * @param parameter
     * @param active     Tab is displayed active.
     * @return Returns a table with all tabulator elements.
     */
    public static WebFormTable createTabulator(
            final WebletSession session,
            final String submit,
            final String icon,
            final String text,
            final String title,
            final String[][] parameter,
            final boolean active) {
        final WebFormTable table = new WebFormTable(session);
        table.setBorder(0);
        table.setCellPadding(0);
        table.setCellSpacing(0);
        table.setHAlign(0);
        String leftBorder = "image.tab2_inactive_left_border";
        String rightBorder = "image.tab2_inactive_right_border";
        String center = "image.tab2_inactive_center";
        // The names are swapped on purpose as written: an inactive tab uses the "active" images
        // and the other way round; the cell class is the same for both.
        if (!active) {
            leftBorder = "image.tab2_active_left_border";
            rightBorder = "image.tab2_active_right_border";
            center = "image.tab2_active_center";
        }

        // Left border
        WebFormTableCell cell
                = table.createAndAppendCell(
                new WebFormImage(session, WebFormElementUtils.buildSource(session, leftBorder),
                        null, 6, 28)
        );
        cell.setNoClosingIndent(true);

        // Text
        final WebFormSinglelineText element = new WebFormSinglelineText(null, "NOBR");
        cell = table.createAndAppendCell(element, "ioWebFormPrevTabActive");
        cell.setBackground(WebFormElementUtils.buildSource(session, center));
        cell.setNoClosingIndent(true);
        element.appendChild(new
                WebFormImage(session, WebFormElementUtils.buildSource(session, icon),
                null, 16, 16));
        // Not active - a short cut
        if (!active) {
            final WebFormAnchor anchor = new WebFormAnchor(submit, text, parameter, title);
            anchor.setCssClass("ioWebFormPrevTabHigh");
            element.appendChild(anchor);
        } else // Text only
        {
            element.appendChild(new WebFormSinglelineText(text));
        }
        // Right border
        cell
                = table.createAndAppendCell(
                new WebFormImage(session, WebFormElementUtils.buildSource(session, rightBorder),
                        null, 6, 28));
        cell.setNoClosingIndent(true);

        return table;
    }

    /**
     * Creates an html page with a form element to display source code (CSS, HTML, XML, ...)
     *
     * @param session    Instance for the current weblet web session.
     * @param webletAlias
     * @param winTitle
     * @param text       in the form. Can not be <code>null</code>.
     * @return Returns an <em>html</em> page with a form element.
     * @see #getSourcePage(WebletSession, String, String, String, Map, String)
     */
    public static String getSourcePage(
            final WebletSession session,
            final String webletAlias,
            final String winTitle,
            final String text) {
        return getSourcePage(session, webletAlias, winTitle, text, null, null);
    }

    /**
     * @param session    Instance for the current weblet web session.
     * @param webletAlias
     * @param winTitle
     * @param text       to display in the form. Can not be <code>null</code>.
     * @param urlMap
     * @param index
     * @return Returns an <em>html</em> page with a form element.
     * @see #getSourcePage(WebletSession, String, String, String)
     */
    public static String getSourcePage(
            final WebletSession session,
            final String webletAlias,
            final String winTitle,
            final String text,
            final Map<String, String> urlMap,
            final String index) {
        final CisResourceBundle rsrc = session.getResourceBundle();
        final HtmlDocumentNode doc = new HtmlDocumentNode();
        HtmlHeadNode head = doc.createHead();
        head = WebFormElementUtils.createHeader(head, null);

        head.appendChild(new HtmlNode("TITLE").
                append(getBrowserCaptionTitleScript(session, webletAlias, false)));

        WebFormElementUtils.setScriptBlob(session, head, "navigscript.js");
        WebFormElementUtils.setStyleSheetBlob(session, head, "licensestyle.css");
        WebFormElementUtils.setStyleSheetBlob(session, head, "infostyle.css");
        WebFormElementUtils.setStyleSheetBlob(session, head, "buttonsstyle.css");

        final HtmlBodyNode body = new HtmlBodyNode(-1, null);
        doc.appendChild(body);
        // Title table
        final HtmlTableNode table = new HtmlTableNode(0, 0, 0, null);
        table.setBackgroundColor("#FFFFFF");
        table.setWidthInPercent(100);
        table.setHeightInPercent(100);
        body.appendChild(table);
        // Row containing the title
        HtmlTableRowNode row = table.createRow();
        final HtmlTableNode titleTable = new HtmlTableNode(2, -1, 0, null);
        titleTable.setWidthInPercent(100);
        // Single row
        final HtmlTableRowNode titleRow = titleTable.createRow();
        // Data containing the dialog title
        final HtmlTableDataNode dataTitleNode = titleRow.createData();
        dataTitleNode.setClass("topTableSubCaptionCol");
        final HtmlNode divNode = new HtmlNode("DIV");
        divNode.appendChild(WebFormElementUtils.getImageNode(
                session, "image.clicks.icon.info", null, 12, 12));
        divNode.appendChild(new MlText(" "));
        divNode.appendChild(new MlText(winTitle));
        dataTitleNode.appendChild(divNode);
        row.createData(titleTable);
        // Row containing 15px space
        row = table.createRow();
        row.createData(new WebFormSpace(session, 0, 15, null).getHtmlNode());
        // Row containing the textarea
        final HtmlTextareaNode textArea = new HtmlTextareaNode("SOURCE", 1, 0, 0, true);
        textArea.append(text);
        textArea.setAttribute("style", "width:100%; height:98%;");
        row = table.createRow();
        row.setAttribute("height", "100%");
        row.createData(textArea);
        // Row containing close button
        row = table.createRow();
        final HtmlTableNode actionTable = new HtmlTableNode(-1, -1, 0, null);
        actionTable.setWidthInPercent(100);
        final HtmlTableRowNode actionRow = actionTable.createRow();
        HtmlTableDataNode dataNode = actionRow.createData(" ");

        final String desc = rsrc.get("butClose");
        if (urlMap != null) {
            // Drop down box if more than one source must be displayed
            if (urlMap.size() > 1) {
                final WebFormSelect box = new WebFormSelect(session, "", 1, false);
                box.setEventHandler("onChange", "location=this.value");
                box.addOption("", rsrc.get("lblLanguage"));
                for (Map.Entry<String, String> entry : urlMap.entrySet()) {
                    final String localeStr = entry.getKey();
                    box.addOption(entry.getValue(), getLanguage(session, localeStr));
                }
                dataNode = actionRow.createData(box.getHtmlNode());
            } else if (!urlMap.isEmpty()) {
                // Button descriptions
                final String key = urlMap.keySet().iterator().next();
                final WebFormButton button = new WebFormButton(session, 2,
                        "show", rsrc.get("actShow"), rsrc.get("actShow"), "show");
                button.setEventHandler("onClick", "location='" + urlMap.get(key) + "'");
                dataNode = actionRow.createData(button.getHtmlNode());
            }
        }
        dataNode.setClass("buttonSpacerFirst");
        final WebFormButton button = new WebFormButton(session, 2, "close", desc, desc, "ok");
        button.setEventHandler("onClick", "self.close", null);
        dataNode = actionRow.createData(button.setWriteProtect(WebFormElement.WriteProtect.OFF).getHtmlNode());
        dataNode.setClass("ioWebFormRightActions");
        row.createData(actionTable);
        return doc.toString();
    }

    //CHECKSTYLE:OFF
    // cyclomatic complexity
    public static String getBlobPage(final WebletSession session,
                                     final String webletAlias,
                                     final Map<String, String> urlMap,
                                     final String winTitle,
                                     final String url,
                                     final String returnUrl,
                                     final String selectedLocale,
                                     final boolean isImage) {
        final CisResourceBundle rsrc = session.getResourceBundle();
        final HtmlDocumentNode doc = new HtmlDocumentNode();
        HtmlHeadNode head = doc.createHead();
        head = WebFormElementUtils.createHeader(head, null);

        head.appendChild(new HtmlNode("TITLE").
                append(getBrowserCaptionTitleScript(session, webletAlias, false)));

        WebFormElementUtils.setScriptBlob(session, head, "navigscript.js");
        WebFormElementUtils.setStyleSheetBlob(session, head, "licensestyle.css");
        WebFormElementUtils.setStyleSheetBlob(session, head, "infostyle.css");
        WebFormElementUtils.setStyleSheetBlob(session, head, "buttonsstyle.css");

        final HtmlBodyNode body = new HtmlBodyNode(-1, null);
        doc.appendChild(body);
        // Title table
        final HtmlTableNode table = new HtmlTableNode(0, 0, 0, null);
        table.setBackgroundColor("#FFFFFF");
        table.setWidthInPercent(100);
        table.setHeightInPercent(100);
        body.appendChild(table);
        // Row containing the title
        HtmlTableRowNode row = table.createRow();
        final HtmlTableNode titleTable = new HtmlTableNode(2, -1, 0, null);
        titleTable.setWidthInPercent(100);
        // Single row
        final HtmlTableRowNode titleRow = titleTable.createRow();
        // Data containing the dialog title
        final HtmlTableDataNode dataTitleNode = titleRow.createData();
        dataTitleNode.setClass("topTableSubCaptionCol");
        final HtmlNode divNode = new HtmlNode("DIV");
        divNode.appendChild(WebFormElementUtils.getImageNode(
                session, "image.clicks.icon.info", null, 12, 12));
        divNode.appendChild(new MlText(" "));
        divNode.appendChild(new MlText(winTitle));
        dataTitleNode.appendChild(divNode);
        row.createData(titleTable);

        // Row containing 15px space
        row = table.createRow();
        row.createData(new WebFormSpace(session, 0, 15, null).getHtmlNode());

        // Row containing the iframe or the image
        row = table.createRow();
        row.setAttribute("height", "100%");
        // The flag is used as written: true shows the URL as an image, false shows it in an
        // iframe.
        if (!isImage) {
            final WebFormIFrame iframe = new WebFormIFrame("show", url);
            iframe.setWidthInPercent(100);
            iframe.setHeightInPercent(100);
            row.createData(iframe.getHtmlNode());
        } else {
            row.createData(new WebFormImage(session, url, "").getHtmlNode());
        }

        // Row containing back button
        row = table.createRow();
        final HtmlTableNode actionTable = new HtmlTableNode(-1, -1, 0, null);
        actionTable.setWidthInPercent(100);
        final HtmlTableRowNode actionRow = actionTable.createRow();
        HtmlTableDataNode dataNode = actionRow.createData(" ");

        // The selector only appears for more than one source; the entry matching selectedLocale is
        // preselected.
        if (urlMap != null) {
            // Drop down box if more than one source must be displayed
            if (urlMap.size() > 1) {
                final WebFormSelect box = new WebFormSelect(session, "", 1, false);
                box.setEventHandler("onChange", "document.location.href=this.value");
                for (Map.Entry<String, String> entry : urlMap.entrySet()) {
                    final String localeStr = entry.getKey();
                    if (localeStr.equals(selectedLocale)) {
                        box.addOption(entry.getValue(), getLanguage(session, localeStr), true);
                    } else {
                        box.addOption(entry.getValue(), getLanguage(session, localeStr));
                    }
                }
                dataNode = actionRow.createData(box.getHtmlNode());
            }
        }

        dataNode.setClass("buttonSpacerFirst");
        String desc = rsrc.get("butBack");
        final WebFormButton button = new WebFormButton(session, 2,
                "back", desc, desc, "ok");
        button.setEventHandler("onClick", "location='" + returnUrl + "'");
        dataNode = actionRow.createData(button.getHtmlNode());
        dataNode.setClass("ioWebFormRightActions");
        row.createData(actionTable);

        return doc.toString();

    }
    //CHECKSTYLE:ON

    private static String getLanguage(final WebletSession session, final String localeStr) {
        // The locale key is turned into a language name in the session's locale, so the same key
        // reads differently for each user.
        final Locale locale = LocaleUtils.toLocale(localeStr, null);
        return locale.getDisplayLanguage(session.getLocale());
    }

    /**
     * Returns checkbox to select all/none according to <code>selected</code> flag.
     *
     * @param paramName Parameter name of check box
     * @param btAction  Action to execute
     * @param selected  If <code>true</code> all elments are selected, otherwise all elements
     *                  are deselected
     * @param paramMap  Current parameters
     * @param rsrc      Resource Bundle
     * @return Returns checkbox to select all/none according to <code>selected</code> flag.
     *         The server-side value is <code>"yes"</code>. The JS function
     *         <code>localSubmit</code> is called when selecting the checkbox.
     * @see #getCheckboxSelectAll(String, String, boolean, CisResourceBundle)
     */
    public static WebFormCheckbox getCheckboxSelectAll(
            final String paramName,
            final String btAction,
            final boolean selected,
            final Map<String, String[]> paramMap,
            final CisResourceBundle rsrc) {
        final WebFormCheckbox selectAll = new WebFormCheckbox(paramName, "yes");
        selectAll.setChecked(selected, paramMap);
        selectAll.setTitle(rsrc.get("btnSelectAllNone"));
        // The action is wrapped in single quotes because it is passed as a JavaScript string
        // literal to localSubmit.
        selectAll.setEventHandler("onClick", "localSubmit", new String[]{
                '\'' + btAction + '\'', "''"});
        return selectAll;
    }

    /**
     * Returns checkbox to select all/none according to <code>selected</code> flag.
     *
     * @param paramName Parameter name of check box
     * @param btAction  Action to execute
     * @param selected  If <code>true</code> the checkbox is set.
     * @param rsrc      Resource Bundle
     * @return Returns checkbox to select all/none according to <code>selected</code> flag.
     *         The server-side value is <code>"yes"</code>. The JS function
     *         <code>localSubmit</code> is called when selecting the checkbox.
     * @see #getCheckboxSelectAll(String, String, boolean, Map, CisResourceBundle)
     */
    public static WebFormCheckbox getCheckboxSelectAll(
            final String paramName,
            final String btAction,
            final boolean selected,
            final CisResourceBundle rsrc) {
        return getCheckboxSelectAll(paramName, btAction, selected, null, rsrc);
    }

    /**
     * Returns a single line text with a title. If the length of the text is greater than
     * the specified one, the text is shortened and dots are added.
     *
     * @param text  Text to prepare
     * @param tag   Tag name of the element
     * @param len   Maximal length of the text
     * @param start Start index of the shown part. If negative, the text is abbreviated.
     * @return Returns a single line text with a title. If the text was shortened, the
     *         full text is used as title.
     *         The element can be used directly in most web form containers.
     */
    public static WebFormSinglelineText getTextWithTitle(
            String text,
            final String tag,
            final int len,
            final int start) {
        String shortText = "";
        if (text != null) {
            final int textLen = text.length();
            // A non-positive len or a text that already fits disables shortening. Otherwise start
            // selects the window: negative abbreviates, zero keeps the head, past the end keeps
            // the last len chars, and an overlong window keeps the tail from start. Example: text
            // "abcdefghij", len 4, start 3 gives "...defg"; start 8 gives "...ij".
            if (len >= textLen || len < 1) {
                shortText = text;
            } else if (start < 0) {
                shortText = StringTool.abbreviateString(len, text);
            } else if (start == 0) {
                shortText = text.substring(0, len) + "...";
            } else if (start >= textLen) {
                shortText = "..." + text.substring(textLen - len);
            } else if (start + len > textLen) {
                shortText = "..." + text.substring(start);
            } else {
                shortText = "..." + text.substring(start, start + len);
            }
        }
        // When nothing was cut the title is dropped so the element carries no tooltip that merely
        // repeats the visible text; a null text yields an empty element without a title.
        if (shortText.equals(text)) {
            text
                    = null; // Title backuped text
        }
        return new WebFormSinglelineText(shortText, tag, text); // Title backuped text
    }

    /**
     * Returns a single line text with a title. If the length of the text is greater than
     * the specified one, the text is abbreviated.
     *
     * @param text
     * @param len
     * @return Returns a single line text with a title. If the text was shortened, the
     *         full text is used as title.
     *         The element can be used directly in most web form containers.
     * @see #getTextWithTitle(String, String, int, int)
     */
    public static WebFormSinglelineText getTextWithTitle(final String text,
                                                         final int len) {
        return getTextWithTitle(text, null, len, -1);
    }

    /**
     * @param session
     * @param method     submit method
     * @param sortMode
     * @param description
     * @param initValue
     * @param parameter
     * @return Returns array of anchor element and the WebFormImage.
     */
    public static WebFormElement[] getSortingAnchor(
            final WebletSession session,
            final String method,
            int sortMode,
            final String description,
            final int initValue,
            final String[][] parameter
    ) {

        final String bt = (method == null) ? "btSort" : method;
        final WebFormElement elem[] = new WebFormElement[2];
        String image;

        // A negative sortMode means the column is not sortable, so only plain text is returned and
        // the second slot stays null; callers must handle elem[1] being null.
        if (sortMode > -1) {

            image = IMAGE_ASC_INACTIVE;
            // Each column owns two adjacent modes, initValue and initValue + 1. The anchor carries
            // the opposite mode so a click toggles the direction; a column not currently sorted
            // links to initValue. Example: initValue 4, current mode 4 shows the descending image
            // and links with 5.
            if (sortMode == initValue) {
                image = IMAGE_DESCEDING;
                sortMode++;
            } else if (sortMode == (initValue + 1)) {
                image = IMAGE_ASCEDING;
                sortMode--;
            } else {
                sortMode = initValue;
            }

            final String[][] parameters;

            if (parameter != null) {

                // The sort parameter is placed first, ahead of the caller's parameters.
                parameters = (String[][]) ArrayUtils.addAll(
                        new String[][]{
                                {
                                        PARAM_SORT, Integer.toString(sortMode)}
                        }, parameter
                );

            } else {
                parameters = new String[][]{
                        {
                                PARAM_SORT, Integer.toString(sortMode)}
                };
            }
            elem[0] = new WebFormAnchor(
                    bt, description, parameters);
            elem[1] = new WebFormImage(session, image, null, 12, 12, true);
        } else {
            elem[0] = new WebFormSinglelineText(description);
            elem[1] = null;
        }
        return elem;
    }

    /**
     * Creates the table for a popup menu and sets its DIV at the form.
     *
     * @param form
     * @param popupName
     * @return Return table for popup menu.
     */
    public static WebFormTable getPopupTable(final WebForm form, final String popupName) {
        final WebFormTable tableOut = new WebFormTable(form.getSession());
        tableOut.setCellPadding(1);
        tableOut.setCellSpacing(1);
        tableOut.setBGColor("#999999");
        final WebFormTable table = new WebFormTable(form.getSession());
        table.setCellPadding(3);
        table.setCellSpacing(0);
        table.setBorder(0);
        table.setBGColor("#DBDBDB");
        tableOut.createAndAppendCell(table);
        final WebFormDIV divElement = new WebFormDIV(popupName, tableOut);
        divElement.setCssClass("popupMenu");
        divElement.setAttribute("onMouseOver", "javascript:overpopupmenu=true;");
        divElement.setAttribute("onMouseOut", "javascript:overpopupmenu=false;");
        // The popup DIV is registered on the form; the inner table is returned so the caller can
        // add menu entries.
        form.setElementDIV(divElement);
        return table;
    }

    public static void setDIVnode(final WebForm form, final String popupName, final String css) {
        final WebFormDIV divElement = new WebFormDIV(popupName, null);
        divElement.setHeader(false);
        if (css != null) {
            divElement.setCssClass(css);
        }
        divElement.setAttribute("onMouseOver", "javascript:overpopupmenu=true;");
        divElement.setAttribute("onMouseOut", "javascript:overpopupmenu=false;");
        form.setElementDIV(divElement);
    }

    public static void appendAction(final WebFormTable table, final String image,
                                    final String action, final String name,
                                    final String parameter, final String title) {
        // The second argument is a query string with the fixed value "xxx" for the given
        // parameter.
        final String[] parameters = {'\'' + action + '\'',
                '\'' + "?" + parameter + "=" + "xxx" + '\''};
        appendAction(table, image, action, name, "localSubmit", parameters, title);

    }

    /**
     * Appends an image cell and a text cell for a popup menu action. Without an
     * action the text cell is shown disabled.
     *
     * @param table
     * @param image
     * @param action
     * @param name
     * @param method
     * @param parameters
     * @param title
     */
    public static void appendAction(final WebFormTable table, final String image,
                                    final String action, final String name,
                                    final String method, final String[] parameters, final String title) {

        WebFormTableCell cellimg = table.createAndAppendCell(
                new WebFormImage(table.getWebletSession(), image, null, 19, 19, true));
        // The image cell id is the action id with "_img", which updateButtonAttributeJS relies on
        // when swapping the image.
        if (action != null) {
            cellimg.setId(action + "_img");

        }
        cellimg.setBgColor("#cecece");
        WebFormTableCell cell = table.createAndAppendCell(
                new WebFormSinglelineText(name, null, title));
        cell.setBgColor("#DBDBDB");
        // Without an action the cell gets no handlers and is styled disabled.
        if (action != null) {
            cell.setId(action);
            cell.setEventHandler("onClick", method, parameters);
            cell.setNodeAttribute("onMouseOver",
                    "popup_css('" + action + "', true );");
            cell.setNodeAttribute("onMouseOut",
                    "popup_css('" + action + "', false );");
        } else {
            cell.setCssClass("ioWebFormTblDataCenterDisable");
        }
    }

    public static WebFormSinglelineText getDisableText(final String text, final String tagName, final String title) {
        final WebFormSinglelineText singleText = new WebFormSinglelineText(text, tagName, title);
        singleText.setColor("#7a7077");
        return singleText;
    }

    /**
     * Appends an image anchor opening the popup menu.
     *
     * @param session
     * @param table
     * @param popupName
     * @param idxStr
     * @param rsrc
     * @param css
     */
    public static void setPopupAnchor(final WebletSession session,
                                      final WebFormTable table,
                                      final String popupName,
                                      final String idxStr,
                                      final CisResourceBundle rsrc,
                                      final String css) {

        final WebFormImageAnchor anchor =
                new WebFormImageAnchor(
                        session, "", "image.reddot.dir", rsrc.get("hflShowAction"),
                        -1, -1, null, null, new String[][]{new String[]{}});
        // The menu script receives the clicked element, the event and the quoted popup name and
        // index.
        anchor.setEventHandler("onClick", "create_popup_menu",
                new String[]{"this", "event", '\'' + popupName + '\'', '\'' + idxStr + '\''});
        table.createAndAppendCell(anchor, css);
    }

    /**
     * Generates JavaScript code to update button attribute,after enable or disable actions.
     *
     * @param buttonID
     * @param imgName
     * @param isDisable
     * @return JavaScript code
     */
    public static String updateButtonAttributeJS(final String buttonID, final String imgName,
                                                 final boolean isDisable) {
        final StringBuilder js = new StringBuilder();
        js.append("   var obj=document.getElementById('").append(buttonID).append("');\n");
        if (isDisable) {
            js.append("   obj.style.color = '#666666';\n");
        } else {
            js.append("   obj.style.color = '#000000';\n");
        }
        // The state is also stored as the disabledJS attribute, "true" or "false", for client
        // scripts to read.
        js.append("   obj.setAttribute('disabledJS','").append(String.valueOf(isDisable)).append("');\n");
        js.append("   document.getElementById('").append(buttonID).append("_img').src ='")
                .append(getJSImagePath(imgName, isDisable)).append("';\n");
        return js.toString();
    }

    /**
     * @param name
     * @param isDisable
     * @return Source of the action image, the inactive one if <code>isDisable</code> is set
     */
    public static String getJSImagePath(final String name, final boolean isDisable) {
        // Disabled actions use the same key with "_inactive" appended, for example
        // "image.action.save_inactive".
        return WebFormElementUtils.buildSource(null, "image.action."
                + name + (isDisable ? "_inactive" : ""));

    }

}
