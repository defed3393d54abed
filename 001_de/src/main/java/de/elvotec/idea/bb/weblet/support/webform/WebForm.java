/*
 * Builds the HTML for a frame-based form page. A WebForm collects desktop elements, left and right
 * action buttons, navigation entries, hidden fields, tabs and script hooks, then renders them on
 * request as a frameset document and as the separate frame documents. getFrameset picks one
 * frameset layout by framesetType; each layout names its frames (ioWebFormDesktop,
 * ioWebFormControl and so on) and points them at session-built frame/... URLs, which the per-frame
 * getters such as getDesktopFrame, getButtonsFrame and getHeaderFrame answer. The mustReload*
 * flags are set by the add, clear and reload methods and read by getControlFrame, which emits
 * JavaScript that reloads only the flagged frames. Most renderers read the shared session field,
 * so setSession must run before any rendering.
 */
package de.elvotec.idea.bb.weblet.support.webform;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.StringUtils;
import de.elvotec.idea.bb.client.WebletCache;
import de.elvotec.idea.bb.client.WebletInterface;
import de.elvotec.idea.bb.div.BuildNumber;
import de.elvotec.idea.bb.server.ServerLicenses;
import de.elvotec.idea.bb.weblet.support.MenuContext;
import de.elvotec.idea.bb.weblet.support.WebletRequestImpl;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.locale.SysProp;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.ProductConstants;
import de.elvotec.idea.util.URIHelper;
import de.elvotec.idea.util.i18n.CisResourceBundle;
import de.elvotec.liveserver.logging.BasicLoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.mlsupport.ml.MlText;
import de.elvotec.mlsupport.ml.html.HtmlAnchorNode;
import de.elvotec.mlsupport.ml.html.HtmlBodyNode;
import de.elvotec.mlsupport.ml.html.HtmlDocumentNode;
import de.elvotec.mlsupport.ml.html.HtmlFormNode;
import de.elvotec.mlsupport.ml.html.HtmlFrameNode;
import de.elvotec.mlsupport.ml.html.HtmlFramesetNode;
import de.elvotec.mlsupport.ml.html.HtmlHeadNode;
import de.elvotec.mlsupport.ml.html.HtmlImageNode;
import de.elvotec.mlsupport.ml.html.HtmlMetaNode;
import de.elvotec.mlsupport.ml.html.HtmlNode;
import de.elvotec.mlsupport.ml.html.HtmlScriptNode;
import de.elvotec.mlsupport.ml.html.HtmlTableDataNode;
import de.elvotec.mlsupport.ml.html.HtmlTableNode;
import de.elvotec.mlsupport.ml.html.HtmlTableRowNode;
import de.elvotec.mlsupport.ml.html.HtmlText;
import de.elvotec.xmaps.weblet.weblets.WebmasterMenuUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

@RevisionInfo(revision = "$Revision: 1.247 $", name = "$Name: 11.0.0.329_201201102318 $")
public final class WebForm implements Serializable, WebFormConstants {
    /**
     * Serial version UID
     */
    private static final long serialVersionUID = 7710496416055098843L;

    /**
     * Only getLockedTime writes to this logger, when the repeat-lock property cannot be parsed.
     */
    private static Logger logLogger = LoggerFactory.getLogger(BasicLoggerConstants.LOG);

    /**
     * Zero border and frame spacing for every frame and frameset except the debug preview
     * framesets, which read their border size from a system property.
     */
    public final static int BORDER_SIZE = 0;

    /**
     * Written as the "formid" meta tag of the title frame, and as the txWebFormId hidden field of
     * the desktop form when webFormHelpID is null.
     */
    private String formID;
    private String majorTitle;
    private String minorTitle;
    private String windowTitle;

    /**
     * When non-null, this value replaces formID in the txWebFormId hidden field. setTitle clears
     * it whenever it receives a new form id.
     */
    private String webFormHelpID;
    /**
     * Help id passed as txHelpID by the help anchors, and appended to their tooltip when the
     * "DEVE" license module is active.
     */
    private String helpID;

    /**
     * webletName and webletAction together make the post target of the desktop form, via
     * session.buildUrl. webletName also prefixes every frame/... URL.
     */
    private String webletName;
    private String webletAction;
    private String webletEnctype;

    /**
     * Eight tab slots, created lazily by addTabulatorNode. Each slot holds an HtmlAnchorNode, an
     * HtmlText or null, and indexes are clamped to 0..7.
     */
    private Object[] tabulator;
    private FrameSetType framesetType;

    /**
     * Elements rendered in order inside the desktop form. The same list is scanned for windows,
     * input fields and the first text input.
     */
    private List<WebFormElement> desktop;
    /**
     * Never empty after construction or clearHiddenFields, because both add the default field
     * button=btExec.
     */
    private List<WebFormHiddenField> hiddenFields;
    private List<WebFormElement> leftActions;
    private List<WebFormElement> rightActions;
    private List<WebFormElement> topNavigation;
    private List<WebFormElement> bottomNavigation;
    /**
     * Filled by addNavigationInfo and emptied by clearNavigation.
     */
    private List<WebFormTableTreeCell> navigationInfos;
    /**
     * Stays null until setElementDIV adds one. getDesktopFrame adds popup.js to the scripts only
     * when this list exists.
     */
    private List<WebFormDIV> divisionList;
    /**
     * Null means no keyboard handler. Every element must be a WebFormKeyboard, because
     * getKeyboardActions casts each one.
     */
    private List<WebFormElement> keyboardActions;
    /**
     * Lazily created list of JavaScript calls that setOnLoadAttribute joins into the body onLoad
     * attribute.
     */
    private List<String> onLoadList;
    /**
     * Script file names linked into the desktop head. getDesktopFrame appends mainscript.js on
     * each call, and only clearDesktop replaces the list.
     */
    private List<String> scriptNameList;

    private String clearMethodName;
    /**
     * Sent as the rdenotrim hidden field when non-null. It defaults to "no", and getInputFields
     * replaces it with the buffer the desktop elements build.
     */
    private String noTrim;
    /**
     * Overrides the project entry of the status frame. Null falls back to the session project id,
     * and an empty string shows no project entry at all.
     */
    private String status_project;

    /**
     * Shared by almost every renderer for URLs and resources. The frameset and control builders
     * dereference it directly, so it must be set before they run.
     */
    private WebletSession session;

    private String desktopAnchor;
    private String menuAnchor;
    /**
     * When non-null, becomes the JavaScript variable timeoutButton, and a timeOut() call is
     * scheduled after timeout milliseconds from onLoad.
     */
    private String submitTimeoutButton;
    private String activeElementId;
    private int timeout;

    /**
     * Reload flags read by getControlFrame. Each add or clear method raises the flag of the frame
     * it touches, and setReloadFrameSet or reloadMedia set them in groups.
     */
    private boolean mustReloadNavigation;
    private boolean mustReloadSection;
    private boolean mustReloadDesktop;
    private boolean mustReloadStatus;
    private boolean mustReloadActions;
    private boolean mustReloadFrameSet;
    /**
     * When false, getDesktopFrame leaves out the tab strip even if tabs exist.
     */
    private boolean displayTabulator;

    /**
     * Description shown under the strip for the current tab, captured by setCurrentTab in TAB_TEXT
     * mode. currentTab stays -1 until a tab is selected.
     */
    private String currentTabDescription;
    private int currentTab;

    /**
     * Size overrides for the debug preview frames. A value of zero or less keeps the defaults: 200
     * pixels high and a 50%/50% split.
     */
    private int reddotDebugHeight;
    private int reddotDebugWidth;

    /**
     * Optional meta tag that getDesktopFrame appends to the desktop head.
     */
    private HtmlMetaNode headMetaNode;

    /**
     * Flat list of alternating key and value: keys sit at even indexes and each value right after
     * its key. getObjectInfoStringAsHtml and the add and clear methods depend on this pairing.
     */
    private List<String> objectInfo;
    private String onSubmit;
    private String textAreaId;

    /**
     * Breadcrumb shown in the status frame. subjectKey is a resource-bundle key, and objName is
     * the displayed object name.
     */
    private String subjectKey;
    private String objName;
    /**
     * Extra body attributes for the desktop frame. They are applied after the default style, so a
     * "style" entry replaces it.
     */
    private Map<String, String> bodyAttr;
    private HtmlNode scriptNode;

    /**
     * Modes for setCurrentTab. TAB_ANCHOR keeps the tab clickable, TAB_TEXT turns it into plain
     * text, and TAB_UNVISIBLE removes it.
     */
    final static public int TAB_ANCHOR = 0;
    final static public int TAB_TEXT = 1;
    final static public int TAB_UNVISIBLE = 2;

    /**
     * Constructor.
     *
     * @param aFormId      Id for form
     * @param aMajTitle    Title on tab.
     * @param aMinTitle    Title on desktop.
     * @param aWindowTitle title on the browser window.
     */
    public WebForm(String aFormId, String aMajTitle, String aMinTitle, String aWindowTitle) {
        // setTitle runs before the other fields are set. majorTitle and minorTitle are still null
        // here, so only non-empty arguments are stored.
        setTitle(aFormId, aMajTitle, aMinTitle);
        session = null;
        webletName = null;
        webletAction = null;
        webletEnctype = null;
        desktopAnchor = null;
        menuAnchor = null;
        webFormHelpID = null;
        helpID = null;
        windowTitle = aWindowTitle;
        textAreaId = null;
        activeElementId = null;
        // The "no" default makes getDesktopFrame emit rdenotrim=no unless setNoTrim changes it;
        // clearDesktop restores the same default.
        noTrim = "no";

        // Navigation, section, status and actions start flagged for reload. The desktop starts
        // unflagged and becomes flagged on the first addToDesktop or createWindow.
        mustReloadNavigation = true;
        mustReloadSection = true;
        mustReloadDesktop = false;
        mustReloadStatus = true;
        mustReloadActions = true;
        mustReloadFrameSet = false;
        displayTabulator = true;

        desktop = new ArrayList<>();
        hiddenFields = new ArrayList<>();
        leftActions = new ArrayList<>();
        rightActions = new ArrayList<>();
        // Null, not empty: appendScriptNode writes a keyboard function only when at least one
        // action has been added.
        keyboardActions = null;
        topNavigation = new ArrayList<>();
        bottomNavigation = new ArrayList<>();
        navigationInfos = new ArrayList<>();
        scriptNameList = new ArrayList<>();

        divisionList = null;
        onLoadList = null;
        objectInfo = null;
        onSubmit = null;

        reddotDebugHeight = 0;
        reddotDebugWidth = 0;

        tabulator = null;
        currentTab = -1;
        currentTabDescription = null;
        submitTimeoutButton = null;
        // -1 until setTimeout is called. It is only used when submitTimeoutButton is set, and
        // setTimeout always assigns both.
        timeout = -1;
        subjectKey = null;
        objName = null;
        bodyAttr = null;
        scriptNode = null;

        // The default field button=btExec. clearHiddenFields restores it, and getHtmlString adds
        // the same field to its own form.
        addHiddenField("button", "btExec");
        headMetaNode = null;

        // MAIN is the default layout: getFrameset draws the full main frameset, and every
        // frame-type check treats the form as MAIN until setFramesetType changes it.
        framesetType = FrameSetType.MAIN;
    }

    /**
     * Constructor.
     *
     * @param aFormId   Id for form
     * @param aMajTitle Title on tab.
     * @param aMinTitle Title on desktop.
     */
    public WebForm(String aFormId, String aMajTitle, String aMinTitle) {
        this(aFormId, aMajTitle, aMinTitle, null);
    }

    /**
     * Constructor
     */
    public WebForm() {
        this(null, null, null, null);
    }

    /**
     * Constructor.
     *
     * @param aFormId   Id for form
     * @param aMajTitle Title on tab.
     * @param aMinTitle Title on desktop.
     * @param aType     wert wird ignoriert
     */
    public WebForm(String aFormId, String aMajTitle, String aMinTitle, int aType) {
        // aType is not read. This constructor behaves exactly like the three-title form with a
        // null window title.
        this(aFormId, aMajTitle, aMinTitle, null);
    }

    /**
     * Set meta node to HTML head.
     *
     * @param metaNode Meta node to set.
     */
    public void setHeadMetaNode(HtmlMetaNode metaNode) {
        headMetaNode = metaNode;
    }

    /**
     * Set name for JavaScript funktion.
     *
     * @param aOnSubmit name for JavaScript funktion.
     */
    public void setOnSubmit(String aOnSubmit) {
        onSubmit = aOnSubmit;
    }

    /**
     * Creates a panel.
     * @param aTitle Title of panel.
     * @return newly created panel.
     */
    public WebFormPanel createPanel(String aTitle) {
        // The panel is wrapped in a new window titled with windowTitle. That window goes onto the
        // desktop, which also flags the desktop for reload, and the caller fills the returned
        // panel.
        WebFormWindow window = new WebFormWindow(windowTitle);
        WebFormPanel panel = new WebFormPanel(aTitle);
        window.appendChild(panel);
        addToDesktop(window);
        return panel;
    }

    /**
     * Rename the title of a WebForm
     * @param aMajTitle Title for tab.
     */
    public void setTitle(String aMajTitle) {
        // Passes null for the form id and the minor title, so formID and minorTitle keep their
        // current values.
        setTitle(null, aMajTitle, null);
    }

    /**
     * Rename the title of a WebForm
     * @param aMajTitle Title for tab.
     * @param aMinTitle Title for desktop.
     */
    public void setTitle(String aMajTitle, String aMinTitle) {
        setTitle(null, aMajTitle, aMinTitle);
    }

    /**
     * Rename the title of a WebForm
     *
     * @param aFormId   Id for form
     * @param aMajTitle Title for tab.
     * @param aMinTitle Title for desktop.
     */
    public void setTitle(String aFormId, String aMajTitle, String aMinTitle) {
        StringBuilder buffer = new StringBuilder();

        // A non-empty argument replaces the stored title; a null or empty one keeps it. For
        // example, setTitle("Edit") after construction with ("F1", "List", "Items") leaves
        // minorTitle "Items" and formID "F1".
        if ((aMajTitle != null) && (aMajTitle.length() > 0)) {
            buffer.append(aMajTitle);
            majorTitle = aMajTitle;
        } else {
            if (majorTitle != null) {
                buffer.append(" - ");
                buffer.append(majorTitle);
            } else {
                majorTitle = null;
            }
        }

        if ((aMinTitle != null) && (aMinTitle.length() > 0)) {
            buffer.append(" - ");
            buffer.append(aMinTitle);
            minorTitle = aMinTitle;
        } else {
            if (minorTitle != null) {
                buffer.append(" - ");
                buffer.append(minorTitle);
            } else {
                minorTitle = null;
            }
        }

        // The form id changes only when one is given. Clearing webFormHelpID makes txWebFormId
        // show the new id until setHelpID runs again.
        if (aFormId != null) {
            webFormHelpID = null;
            formID = aFormId;
        }
    }

    /**
     * Set session object.
     *
     * @param aSession the session that should be used
     */
    public void setSession(WebletSession aSession) {
        session = aSession;
    }

    /**
     * Get session object.
     */
    public WebletSession getSession() {
        return session;
    }

    /**
     * Sets the encoding type of the form.
     *
     * @param aEnctype encoding type of the form.
     */
    public void setEnctype(String aEnctype) {
        webletEnctype = aEnctype;
    }

    /**
     * Setting of weblet name and weblet action
     *
     * @param aWebletName   weblet name.
     * @param aWebletAction weblet action.
     */
    public void setAction(String aWebletName, String aWebletAction) {
        webletName = aWebletName;
        webletAction = aWebletAction;
    }

    /**
     * Window title
     */
    private void setWindowTitle() {
        // Called by getTitleFrame. It fills windowTitle only while it is null, so the first
        // desktop window with a non-null title wins, and a title set in the constructor is never
        // replaced.
        Iterator<WebFormElement> desktopIter = desktop.iterator();
        while (desktopIter.hasNext()) {
            WebFormElement webFormElement = desktopIter.next();
            if (webFormElement.isWebFormWindow()) {
                WebFormWindow window = (WebFormWindow) webFormElement;
                if (windowTitle == null) {
                    windowTitle = window.getTitle();
                }
            }
        }
    }

    /**
     * Set ID of online help
     */
    public void setHelpID(String aHelpID) {
        webFormHelpID = aHelpID;
    }

    /**
     * Sets a DIV to the "element-DIV"
     *
     * @param divElement DIV to be set.
     */
    public void setElementDIV(WebFormDIV divElement) {
        // The list is created on the first call, and each call adds one more DIV. getDesktopFrame
        // renders them in order, before the desktop elements.
        if (divisionList == null) {
            divisionList = new ArrayList<>();
        }
        divisionList.add(divElement);
    }

    /**
     * Set anchore for form.
     *
     * @param aAnchor anchore for form.
     */
    public void setDesktopAnchor(String aAnchor) {
        desktopAnchor = aAnchor;
    }

    /**
     * Set anchore for menu.
     *
     * @param aAnchor anchore for menu.
     */
    public void setMenuAnchor(String aAnchor) {
        menuAnchor = aAnchor;
    }

    /**
     * Name of current weblet.
     */
    public String getWebletName() {
        return webletName;
    }

    /**
     * Action in current weblet.
     */
    public String getWebletAction() {
        return webletAction;
    }

    //========================================================================
    // Tabulator

    /**
     * Setting of tabulator item. The position must be set by giving the
     * position argument.
     *
     * @param aPos  Position of tab
     * @param aText Text of tab
     * @param anUrl URL of tab
     * @param description Description of tab
     */
    public void addToTabulator(int aPos, String aText, String anUrl, String description) {
        // Adds the rdeTab=yes flag with the right separator. For example, "list" becomes
        // "list?rdeTab=yes" and "list?id=4" becomes "list?id=4&rdeTab=yes".
        if (anUrl != null) {
            if (anUrl.indexOf('?') == -1) {
                anUrl += "?";
            } else {
                anUrl += "&";
            }
        }
        anUrl += "rdeTab=yes";

        HtmlAnchorNode node = HtmlAnchorNode.newInstance(anUrl, null);
        node.appendChild(new HtmlNode("NOBR").append(aText));
        node.setRedundantText(aText);
        // The anchor targets the hidden control frame, so choosing a tab loads its response there
        // rather than replacing the desktop.
        node.setTarget("ioWebFormControl");
        if (description != null) {
            node.setDescription(description);
        }
        addTabulatorNode(aPos, node);
    }

    /**
     * Setting of tabulator item. The position must be set by giving the
     * position argument.
     *
     * @param aPos          Position of tab
     * @param aText         Text of tab
     * @param aButtonSigel  Sigle for action
     * @param aParameters   Parameters for action
     * @param description   Description for action
     */
    public void addToTabulator(int aPos, String aText, String aButtonSigel, String[][] aParameters, String description) {
        // With a button code the tab becomes a "#" anchor whose onClick calls localSubmit with
        // that code and the query string. Without one the tab is plain, unclickable text.
        if (aButtonSigel != null) {
            if (aParameters == null) {
                aParameters = new String[0][];
            }

            // rdeTab=yes is added to the given parameters, and a null array is treated as empty,
            // so the query always carries the tab flag.
            aParameters = URIHelper.concat(aParameters, new String[][]{{"rdeTab", "yes"}});
            HtmlAnchorNode node = HtmlAnchorNode.newInstance("#", null);
            node.appendChild(new HtmlNode("NOBR").append(aText));
            node.setRedundantText(aText);
            // return false in the handler stops the browser from following the "#" href after
            // localSubmit has run.
            node.setAttribute("onClick", "localSubmit( '" + aButtonSigel + "', '?" + URIHelper.stringArrayToQueryString(aParameters) + "' ); return false");
            if (description != null) {
                node.setDescription(description);
            }
            addTabulatorNode(aPos, node);
        } else {
            HtmlText node = new HtmlText(aText);
            addTabulatorNode(aPos, node);
        }
    }

    /**
     * Construct a Tabulator from the contents
     *
     * @param aPos  Position of tab
     * @param node  HTML Node
     */
    private void addTabulatorNode(int aPos, Object node) {
        // The 8-slot array is allocated on first use. An out-of-range position is clamped, not
        // rejected: -3 goes to slot 0 and 12 goes to slot 7, replacing whatever was there.
        if (tabulator == null) {
            tabulator = new Object[8];
        }
        if (aPos < 0) {
            aPos = 0;
        } else if (aPos > 7) {
            aPos = 7;
        }
        tabulator[aPos] = node;
    }

    /**
     * Set current tab
     *
     * @param aTabNo    Number of tab.
     */
    public void setCurrentTab(int aTabNo) {
        // The selected tab is shown as plain text, not as a link.
        setCurrentTab(aTabNo, TAB_TEXT);
    }

    /**
     * Set if tabulator to be displayed.
     *
     * @param aDisplayTabulator <tt>true</tt> if tabulator is to be displayed.
     */
    public void setDisplayTabulator(boolean aDisplayTabulator) {
        displayTabulator = aDisplayTabulator;
    }

    /**
     * Setzt den aktuellen Tab Nicht gegebene Tabs werden auf 0 gesetzt
     * Negative Zahlen werden zu 0.
     *
     * @param aTabNo index of Tab
     * @param aTabMode Modus (TAB_ANCHOR,TAB_TEXT,TAB_UNVISIBLE)
     */
    public void setCurrentTab(int aTabNo, int aTabMode) {
        // The index is clamped to 0..7, like addTabulatorNode. TAB_TEXT and TAB_UNVISIBLE read the
        // tabulator array directly, so at least one addToTabulator call must come first.
        if (aTabNo < 0) {
            aTabNo = 0;
        } else if (aTabNo > 7) {
            aTabNo = 7;
        }
        currentTab = aTabNo;
        // In TAB_TEXT mode an anchor slot is replaced by HtmlText made from its redundant text.
        // Its description is kept in currentTabDescription, which getTabulatorNode shows under the
        // strip.
        if (aTabMode == TAB_TEXT) {
            Object entry = tabulator[currentTab];
            if (entry instanceof HtmlAnchorNode) {
                HtmlAnchorNode anchor = (HtmlAnchorNode) entry;
                currentTabDescription = anchor.getDescription();
                String text = anchor.getRedundantText();
                tabulator[currentTab] = new HtmlText(text);
            }
        } else if (aTabMode == TAB_UNVISIBLE) {
            tabulator[currentTab] = null;
        }
    }

    /**
     * Sets a button that is submitted after the given timeout.
     */
    public void setTimeout(int aTimeout, String aButton) {
        // A negative timeout becomes 3000. The value is passed unchanged as the millisecond delay
        // of the JavaScript setTimeout that setOnLoadAttribute writes.
        submitTimeoutButton = aButton;
        if (aTimeout < 0) {
            timeout = 3000;
        } else {
            timeout = aTimeout;
        }
    }

    /**
     * Set parameter for not to be cut off.
     */
    public void setNoTrim(String aNoTrim) {
        noTrim = aNoTrim;
    }

    /**
     * Setting of the initial cursor focus
     */
    public void setActiveElement(String elementId) {
        activeElementId = elementId;
    }

    /**
     * Check, if there is an active element
     */
    public boolean hasActiveElement() {
        // A whitespace-only id counts as none. appendScriptNode and setOnLoadAttribute apply the
        // same test before writing focusId and setFocus().
        if (activeElementId != null && activeElementId.trim().length() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Setting of the initial cursor focus on the first input field
     */
    private void setActiveElement() {
        // Fills in the focus only when none was set explicitly, using the first text input found
        // on the desktop. getDesktopFrame calls it before building its scripts, so a
        // setActiveElement call made before rendering wins.
        if (activeElementId == null) {
            String firstTextInputName = getFirstTextInputFieldName();
            if (firstTextInputName != null) {
                setActiveElement(firstTextInputName);
            }
        }
    }

    /**
     * Adds an element into the main frame (desktop)
     *
     * @param anElement Element to add
     */
    public void addToDesktop(WebFormElement anElement) {
        mustReloadDesktop = true;
        desktop.add(anElement);
    }

    /**
     * Adds an element into the left-side action panel (buttons panel in bottom of page)
     *
     * @param anElement Element to add
     */
    public void addToLeftActions(WebFormElement anElement) {
        mustReloadActions = true;
        leftActions.add(anElement);
    }

    /**
     * Adds an element into the right-side action panel (buttons panel in bottom of page)
     *
     * @param anElement Element to add
     */
    public void addToRightActions(WebFormElement anElement) {
        mustReloadActions = true;
        rightActions.add(anElement);
    }

    /**
     * Adds an element into the keyboard actions' panel
     *
     * @param anElement Element to add
     */
    public void addToKeyboardActions(WebFormElement anElement) {
        // The list is created on the first call. Each element must be a WebFormKeyboard, because
        // getKeyboardActions casts every entry.
        if (keyboardActions == null) {
            keyboardActions = new ArrayList<>();
        }
        keyboardActions.add(anElement);
    }

    /**
     * Adds a script file name to be included in the HTML-page HEAD
     *
     * @param scriptName name of the script file
     */
    public void addToScriptNameList(String scriptName) {
        if (scriptName != null) {
            scriptNameList.add(scriptName);
        }
    }

    /**
     * Clears the keyboard actions' panel
     */
    public void clearKeyboardActions() {
        keyboardActions = null;
    }

    /**
     * Builds the JavaScript code of the keyboard actions.
     * @return JavaScript code of keyboard actions' panel
     */
    private String getKeyboardActions() {
        // Writes the header from WebFormKeyboard.getFunctionKeySubmit, then each action's code
        // joined by "else" lines so that only the first matching action runs, then a closing brace
        // line. Null gives just a newline; appendScriptNode calls it only when the list exists.
        if (keyboardActions == null) {
            return "\n";
        }
        boolean first = true;
        StringBuilder buffer = new StringBuilder();

        buffer.append(WebFormKeyboard.getFunctionKeySubmit());
        Iterator iter = keyboardActions.iterator();
        while (iter.hasNext()) {
            WebFormKeyboard keyboardForm = (WebFormKeyboard) iter.next();

            if (!first) {
                buffer.append("    else \n");
            }
            buffer.append(keyboardForm.getKeyboardAction());
            first = false;
        }
        buffer.append("  }\n");
        return buffer.toString();
    }

    /**
     * Adds a JavaScript call to be executed on load.
     * @param name   JavaScript call to add
     */
    public void addToOnLoad(String name) {
        // The list is created on the first call. Calls are kept in insertion order and separated
        // by semicolons in the onLoad attribute.
        if (onLoadList == null) {
            onLoadList = new ArrayList<>();
        }
        onLoadList.add(name);
    }

    /**
     * Clears the on-load list, the active element and the timeout button.
     */
    public void clearOnLoadList() {
        // Also clears the focus element and the timeout button, because setOnLoadAttribute turns
        // both into onLoad code as well.
        onLoadList = null;
        activeElementId = null;
        submitTimeoutButton = null;
    }

    /**
     * Add WebFormElement to top navigation list.
     * @param anElement   WebFormElement to add
     */
    public void addToTopNavigation(WebFormElement anElement) {
        mustReloadNavigation = true;
        topNavigation.add(anElement);
    }

    /**
     * Add WebFormElement to bottom navigation list.
     * @param anElement   WebFormElement to add
     */
    public void addToBottomNavigation(WebFormElement anElement) {
        mustReloadNavigation = true;
        bottomNavigation.add(anElement);
    }

    /**
     * Add online help id.
     * @param aHelpId Online help id.
     */
    public void addOnlineHelp(String aHelpId) {
        helpID = aHelpId;
    }

    /**
     * Returns online helpe id
     * @return online help id
     */
    public String getHelpId() {
        return helpID;
    }

    // ---------------------------------------------------------------------------

    /**
     * Add navigation information to page.
     *
     * @param aTitle Title of the navigation information (cut to 7 characters).
     * @param text Navigation information.
     * @param cssClass Style of text.
     */
    public void addNavigationInfo(String aTitle, String text, String cssClass) {
        String title;
        WebFormTableTreeCell treeCell;

        mustReloadNavigation = true;
        // aTitle must not be null. Titles longer than seven characters are cut, so "Project name"
        // becomes "Project".
        if (aTitle.length() > 7) {
            title = aTitle.substring(0, 7);
        } else {
            title = aTitle;
        }

        // Each entry is a tree cell with level 0 and the CSS key "navigation.info". cssClass
        // overrides the style only when given.
        treeCell = new WebFormTableTreeCell(title, "navigation.info", 0, text, null);
        if (cssClass != null) {
            treeCell.setCssClass(cssClass);
        }
        navigationInfos.add(treeCell);
    }

    /** clears the desktop and the onLoadList. */
    public void clearDesktop() {
        // Besides the elements, this resets the script name list and the noTrim default, and
        // through clearOnLoadList it also drops onLoad calls, focus and the timeout button.
        mustReloadDesktop = true;
        desktop.clear();
        clearOnLoadList();
        scriptNameList = new ArrayList<>();
        noTrim = "no";
    }

    /** reload desktop. */
    public void reloadDesktop() {
        mustReloadDesktop = true;
    }

    /** not reload status. */
    public void notReloadStatus() {
        // Only the status flag is cleared. getControlFrame then skips the status frame until
        // setReloadFrameSet or another status-raising call.
        mustReloadStatus = false;
    }

    /** clears the left- and right-side actions. */
    public void clearActions() {
        mustReloadActions = true;
        leftActions.clear();
        rightActions.clear();
    }

    /** clears navigation and navigation informations. */
    public void clearNavigation() {
        mustReloadNavigation = true;
        topNavigation.clear();
        bottomNavigation.clear();
        navigationInfos.clear();
    }

    /** switches reload of navigation false. */
    public void dontReloadNavigation() {
        mustReloadNavigation = false;
    }

    /** @return true if navigation. */
    public boolean isNavigation() {
        // Only the top navigation list counts; bottom entries and navigation infos are ignored.
        return !topNavigation.isEmpty();
    }

    /**
     * Creates a window on the desktop.
     *
     * @param aTitle Title of window.
     * @return Newly created window.
     */
    public WebFormWindow createWindow(String aTitle) {
        WebFormWindow window = new WebFormWindow(aTitle);
        addToDesktop(window);
        return window;
    }

    /**
     * Adds a hidden filed to the form.
     *
     * @param aName Name of field.
     * @param aValue Value of field.
     */
    public void addHiddenField(String aName, String aValue) {
        hiddenFields.add(new WebFormHiddenField(aName, aValue));
    }

    /**
     * Adds a hidden filed with parameters to the form.
     *
     * @param aName Name of field.
     * @param aValue Value of field.
     * @param param List of parameters.
     */
    public void addHiddenField(String aName, String aValue, Map param) {
        hiddenFields.add(new WebFormHiddenField(aName, aValue, param));
    }

    /**
     * Clears all hidden fields from the form. After that the default hidden field "button" with
     * value "btExec" is added again.
     */
    public void clearHiddenFields() {
        // A fresh list rather than clear(), followed by the default button=btExec field, so every
        // form still sends that field.
        hiddenFields = new ArrayList<>();
        addHiddenField("button", "btExec");
    }

    /**
     * Getting of full HTML source for current frameset.
     *
     * @param webletInfo Weblet info
     * @param webletName Weblet name
     * @param httpsProtocol HTTPS protocol
     * @return HTML source of web frameset.
     */
    public String getFrameset(String webletInfo, String webletName, boolean httpsProtocol) {
        String result = "";

        // MAIN_2 shares the main layout and OTSC_2 the OTSC layout; CMS_POPUP and REDDOT_DEBUG
        // pass a flag to their shared builder. Any other type, START for example, falls back to
        // the main frameset.
        switch (framesetType) {
            case MAIN:
            case MAIN_2:
                result = getFrameset_main(webletInfo, webletName, httpsProtocol);
                break;
            case LOGIN:
                result = getFrameset_login(webletInfo, webletName, httpsProtocol);
                break;
            case POPUP:
                result = getFrameset_popup(webletInfo, webletName, httpsProtocol);
                break;
            case CMS:
                result = getFrameset_cms(webletInfo, webletName, httpsProtocol, false);
                break;
            case CMS_POPUP:
                result = getFrameset_cms(webletInfo, webletName, httpsProtocol, true);
                break;
            case DYNAMENT:
                result = getFrameset_dynament(webletInfo, webletName, httpsProtocol);
                break;
            case REDDOT:
                result = getFrameset_reddot(webletInfo, webletName, httpsProtocol, false);
                break;
            case REDDOT_DEBUG:
                result = getFrameset_reddot(webletInfo, webletName, httpsProtocol, true);
                break;
            case OTSC:
            case OTSC_2:
                result = getFrameset_otsc(webletInfo, webletName, httpsProtocol);
                break;
            default:
                result = getFrameset_main(webletInfo, webletName, httpsProtocol);
                break;
        }
        return result;
    }

    /**
     * Getting of HTML source for the main frameset.
     *
     * @param webletInfo Weblet info
     * @param webletName Weblet name
     * @param httpsProtocol HTTPS protocol
     * @return HTML source of web frameset.
     */
    public String getFrameset_main(String webletInfo, String webletName, boolean httpsProtocol) {
        // The session must be set, since it is read at once. A running preview hides the
        // navigation and separator frames, and MAIN_2 leaves out the buttons frame.
        HtmlDocumentNode doc = new HtmlDocumentNode();

        HtmlHeadNode head = doc.createHead();
        boolean previewSession = false;
        boolean withButtons = true;
        if (session.isPreviewRunning()) {
            previewSession = true;
        }
        if (framesetType == FrameSetType.MAIN_2) {
            withButtons = false;
        }
        // The browser title is a fixed string, not windowTitle or majorTitle.
        head.createTitle("OpenText Delivery Server");
        head = WebFormUtils.createHeader(head, webletInfo);
        // Adds the repeat-lock variables (locked, lockedTime, lockedMessage) to the frameset head.
        // Every frameset builder except getLogoFrame's page does the same.
        appendLockedParameter(head);
        HtmlFramesetNode topFrameset = doc.createFrameset();

        { // create frames
            // The order of createFrame calls fixes the row order. header, section, the nested main
            // frameset and status map to rows "50, 35, *, 32".
            HtmlFrameNode headerFrame = topFrameset.createFrame(session.buildUrl(webletName, "frame/header"));
            HtmlFrameNode sectionFrame = topFrameset.createFrame(session.buildUrl(webletName, "frame/section"));
            HtmlFramesetNode mainFrameset = topFrameset.createFrameset(); { // create middle frameset
                // The status frame is created on topFrameset after the nested main frameset, which
                // makes it the fourth, 32-pixel row.
                HtmlFrameNode statusFrame = topFrameset.createFrame(session.buildUrl(webletName, "frame/status"));
                HtmlFrameNode navigationFrame = null;
                HtmlFrameNode separatorFrame = null;
                String url = "";
                if (!previewSession) {
                    if (menuAnchor != null) {
                        url = session.buildUrl(webletName, "frame/navigation#" + menuAnchor);
                    } else {
                        url = session.buildUrl(webletName, "frame/navigation");
                    }
                    navigationFrame = mainFrameset.createFrame(url);
                    separatorFrame = mainFrameset.createFrame(session.buildUrl(webletName, "frame/separator"));
                }

                HtmlFramesetNode workFrameset = mainFrameset.createFrameset(); { // create work frameset
                    // The control frame is added to mainFrameset after the work frameset, so it
                    // takes the last, zero-width column. getControlUrl decides what it loads.
                    HtmlFrameNode controlFrame = mainFrameset.createFrame(getControlUrl(webletName, httpsProtocol));
                    if (desktopAnchor != null) {
                        url = session.buildUrl(webletName, "frame/desktop#" + desktopAnchor);
                    } else {
                        url = session.buildUrl(webletName, "frame/desktop");
                    }
                    HtmlFrameNode desktopFrame = workFrameset.createFrame(url);
                    HtmlFrameNode buttonsFrame = null;
                    if (withButtons) {
                        buttonsFrame = workFrameset.createFrame(session.buildUrl(webletName, "frame/buttons"));
                    }

                    // -------------------------------------------------------------------------
                    // work frame-set
                    // -------------------------------------------------------------------------

                    topFrameset.setRows("50, 35, *, 32");
                    topFrameset.setBorder(BORDER_SIZE);
                    topFrameset.setFrameSpacing(BORDER_SIZE);
                    topFrameset.setFrameBorder(false);

                    // Columns are navigation 250, separator 18, work area * and control 0. In a
                    // preview only the work area and control remain, hence "*, 0".
                    mainFrameset.setCols(previewSession ? "*, 0" : "250, 18, *, 0");
                    mainFrameset.setBorder(BORDER_SIZE);
                    mainFrameset.setFrameSpacing(BORDER_SIZE);
                    mainFrameset.setFrameBorder(false);

                    // Work rows are desktop * and buttons 45. Without buttons the second row gets
                    // height 0.
                    workFrameset.setRows(withButtons ? "*, 45" : "*, 0");
                    workFrameset.setBorder(BORDER_SIZE);
                    workFrameset.setFrameSpacing(BORDER_SIZE);
                    workFrameset.setFrameBorder(false);

                    if (!previewSession) {
                        navigationFrame.setName("ioWebFormNavigation");
                        navigationFrame.setBorder(BORDER_SIZE);
                        navigationFrame.setFrameBorder(false);
                        navigationFrame.setNoResize();
                        navigationFrame.setMarginHeight(0);
                        navigationFrame.setMarginWidth(0);
                        navigationFrame.setScrolling("auto");

                        separatorFrame.setName("ioWebFormSeparator");
                        separatorFrame.setBorder(BORDER_SIZE);
                        separatorFrame.setFrameBorder(false);
                        separatorFrame.setNoResize();
                        separatorFrame.setMarginHeight(0);
                        separatorFrame.setMarginWidth(0);
                    }

                    headerFrame.setName("ioWebFormHeader");
                    headerFrame.setBorder(BORDER_SIZE);
                    headerFrame.setFrameBorder(false);
                    headerFrame.setNoResize();
                    headerFrame.setMarginHeight(0);
                    headerFrame.setMarginWidth(0);
                    headerFrame.setScrolling(false);

                    sectionFrame.setName("ioWebFormSection");
                    sectionFrame.setBorder(BORDER_SIZE);
                    sectionFrame.setFrameBorder(false);
                    sectionFrame.setNoResize();
                    sectionFrame.setMarginHeight(0);
                    sectionFrame.setMarginWidth(0);
                    sectionFrame.setScrolling(false);

                    if (withButtons) {
                        buttonsFrame.setName("ioWebFormButtons");
                        buttonsFrame.setBorder(BORDER_SIZE);
                        buttonsFrame.setFrameBorder(false);
                        buttonsFrame.setNoResize();
                        buttonsFrame.setMarginHeight(0);
                        buttonsFrame.setMarginWidth(0);
                        buttonsFrame.setScrolling(false);
                    }

                    statusFrame.setName("ioWebFormStatus");
                    statusFrame.setBorder(BORDER_SIZE);
                    statusFrame.setFrameBorder(false);
                    statusFrame.setNoResize();
                    statusFrame.setMarginHeight(4);
                    statusFrame.setMarginWidth(0);
                    statusFrame.setScrolling(false);

                    desktopFrame.setName("ioWebFormDesktop");
                    desktopFrame.setBorder(BORDER_SIZE);
                    desktopFrame.setFrameBorder(false);
                    desktopFrame.setNoResize();
                    desktopFrame.setMarginHeight(0);
                    desktopFrame.setMarginWidth(0);
                    controlFrame.setName("ioWebFormControl");
                    controlFrame.setBorder(BORDER_SIZE);
                    controlFrame.setFrameBorder(false);
                    controlFrame.setNoResize();
                    controlFrame.setScrolling(false);
                }
            }
        }

        return doc.toString();
    }

    /**
     * Getting of HTML source for the preview frameset.
     * Header, section and status frames are omitted for CMS sessions.
     *
     * @param webletInfo Weblet info
     * @param webletName     Weblet name
     * @param httpsProtocol HTTPS protocol
     * @param debug if the debug frameset with left and right preview frames is to be used then <b>true</b>
     *
     * @return HTML source of web frameset.
     */
    public String getFrameset_reddot(String webletInfo, String webletName, boolean httpsProtocol, boolean debug) {
        // A session that holds "session.cms.connection" counts as CMS. The header, section and
        // status frames are then left out, and the outer rows shrink to "0, *".
        boolean isCMS = false;
        if (session != null && session.getValue("session.cms.connection") != null) {
            isCMS = true;
        }

        HtmlFrameNode headerFrame = null;
        HtmlFrameNode sectionFrame = null;
        HtmlFrameNode statusFrame = null;

        HtmlDocumentNode doc = new HtmlDocumentNode();
        // Rows of the middle frameset: preview top 70 and desktop *. The debug variant adds a
        // third row, for example "70, *, 150" when reddotDebugHeight is 150, or 200 when unset.
        String mainFramesetSize = "70, *";
        if (debug) {
            if (reddotDebugHeight > 0) {
                mainFramesetSize = "70, *, " + reddotDebugHeight;
            } else {
                mainFramesetSize = "70, *, 200";
            }
        }

        HtmlHeadNode head = doc.createHead();
        head.createTitle("OpenText Delivery Server");
        head = WebFormUtils.createHeader(head, webletInfo);
        appendLockedParameter(head);

        // -------------------------------------------------------------------------
        // work frame-set
        // -------------------------------------------------------------------------
        HtmlFramesetNode outerFrameset = doc.createFrameset();
        { // create two sub-frameset
            // The control frame loads frame/control directly, without getControlUrl, and is the
            // zero-height first row of the outer frameset.
            HtmlFrameNode controlFrame = outerFrameset.createFrame(session.buildUrl(webletName, "frame/control"));
            if (!isCMS) {
                headerFrame = outerFrameset.createFrame(session.buildUrl(webletName, "frame/header"));
                sectionFrame = outerFrameset.createFrame(session.buildUrl(webletName, "frame/section"));
            }
            HtmlFramesetNode mainFrameset = outerFrameset.createFrameset(); { // create middle frameset
                HtmlFrameNode previewTopFrame = mainFrameset.createFrame(session.buildUrl(webletName, "frame/preview/top"));
                HtmlFrameNode desktopFrame = mainFrameset.createFrame(session.buildUrl(webletName, "frame/desktop"));
                if (!isCMS) {
                    // Created on the outer frameset after the middle frameset, so the status frame
                    // is the last, 32-pixel row in "0, 50, 35, *, 32".
                    statusFrame = outerFrameset.createFrame(session.buildUrl(webletName, "frame/status"));
                }
                HtmlFramesetNode debugFrameset = null;
                HtmlFrameNode previewLeftFrame = null;
                HtmlFrameNode previewRightFrame = null;
                if (debug) {
                    debugFrameset = mainFrameset.createFrameset(); { // create work frameset
                        previewLeftFrame = debugFrameset.createFrame(session.buildUrl(webletName, "frame/empty"));
                        previewRightFrame = debugFrameset.createFrame(session.buildUrl(webletName, "frame/empty"));
                    }
                }

                // ---------------------------------------------------------------------
                // preview main frame-set
                // ---------------------------------------------------------------------
                if (debug) {
                    if (reddotDebugWidth > 0) {
                        // A positive width gives the left preview frame a fixed size, for example
                        // "300, *"; otherwise the two debug frames split the width equally.
                        debugFrameset.setCols(reddotDebugWidth + ", *");
                    } else {
                        debugFrameset.setCols("50%, 50%");
                    }
                    // Border and spacing come from the system property
                    // de.elvotec.preview.debug.border.size, passed to BasicStringTool.toInt with 1
                    // as the fallback argument.
                    debugFrameset.setBorder(BasicStringTool.toInt(SysProp.getProperty("de.elvotec.preview.debug.border.size"), 1));
                    debugFrameset.setFrameSpacing(BasicStringTool.toInt(SysProp.getProperty("de.elvotec.preview.debug.border.size"), 1));
                    debugFrameset.setFrameBorder(true);

                    previewLeftFrame.setName("ioWebFormPreviewLeft");
                    previewLeftFrame.setBorder(BORDER_SIZE);
                    previewLeftFrame.setFrameBorder(true);
                    previewLeftFrame.setMarginHeight(0);
                    previewLeftFrame.setMarginWidth(0);
                    previewLeftFrame.setScrolling(true);

                    previewRightFrame.setName("ioWebFormPreviewRight");
                    previewRightFrame.setBorder(BORDER_SIZE);
                    previewRightFrame.setFrameBorder(true);
                    previewRightFrame.setMarginHeight(0);
                    previewRightFrame.setMarginWidth(0);
                    previewRightFrame.setScrolling(true);
                }
                // When the desktop frame loads, it calls updateFrame() on the control frame, which
                // must therefore be named ioWebFormControl in this frameset.
                desktopFrame.setAttribute("onLoad", "parent.ioWebFormControl.updateFrame()");

                // ---------------------------------------------------------------------
                // main frame-set
                // ---------------------------------------------------------------------
                outerFrameset.setRows(isCMS ? "0, *" : "0, 50, 35, *, 32");
                outerFrameset.setBorder(1);
                outerFrameset.setFrameSpacing(1);
                outerFrameset.setFrameBorder(true);

                mainFrameset.setRows(mainFramesetSize);
                mainFrameset.setBorder(BasicStringTool.toInt(SysProp.getProperty("de.elvotec.preview.debug.border.size"), 1));
                mainFrameset.setFrameSpacing(BasicStringTool.toInt(SysProp.getProperty("de.elvotec.preview.debug.border.size"), 1));
                mainFrameset.setFrameBorder(true);

                previewTopFrame.setName("ioWebFormPreviewTop");
                previewTopFrame.setBorder(BORDER_SIZE);
                previewTopFrame.setFrameBorder(false);
                previewTopFrame.setNoResize();
                previewTopFrame.setMarginHeight(0);
                previewTopFrame.setMarginWidth(0);
                previewTopFrame.setScrolling(false);

                desktopFrame.setName("ioWebFormDesktop");
                desktopFrame.setBorder(BORDER_SIZE);
                desktopFrame.setFrameBorder(true);
                desktopFrame.setMarginHeight(0);
                desktopFrame.setMarginWidth(0);

                controlFrame.setName("ioWebFormControl");
                controlFrame.setBorder(BORDER_SIZE);
                controlFrame.setFrameBorder(false);
                controlFrame.setNoResize();

                if (!isCMS) {
                    headerFrame.setName("ioWebFormHeader");
                    headerFrame.setBorder(BORDER_SIZE);
                    headerFrame.setFrameBorder(false);
                    headerFrame.setNoResize();
                    headerFrame.setMarginHeight(0);
                    headerFrame.setMarginWidth(0);
                    headerFrame.setScrolling(false);

                    sectionFrame.setName("ioWebFormSection");
                    sectionFrame.setBorder(BORDER_SIZE);
                    sectionFrame.setFrameBorder(false);
                    sectionFrame.setNoResize();
                    sectionFrame.setMarginHeight(0);
                    sectionFrame.setMarginWidth(0);
                    sectionFrame.setScrolling(false);

                    statusFrame.setName("ioWebFormStatus");
                    statusFrame.setBorder(BORDER_SIZE);
                    statusFrame.setFrameBorder(false);
                    statusFrame.setNoResize();
                    statusFrame.setMarginHeight(4);
                    statusFrame.setMarginWidth(0);
                    statusFrame.setScrolling(false);
                }
            }
        }

        return doc.toString();
    }

    /**
     * Getting of HTML source for frameset used by for DYNAMENT application.
     *
     * @param webletInfo Weblet info
     * @param webletName Weblet name
     * @param httpsProtocol HTTPS protocol
     * @return HTML source of web frameset.
     */
    public String getFrameset_dynament(String webletInfo, String webletName, boolean httpsProtocol) {
        // Height of the debug preview row under the desktop: 200 by default, or reddotDebugHeight
        // when positive, for example "*, 120".
        String workFramesetSize = "*, 200";
        if (reddotDebugHeight > 0) {
            workFramesetSize = "*, " + reddotDebugHeight;
        }

        HtmlDocumentNode doc = new HtmlDocumentNode();
        HtmlHeadNode head = doc.createHead();
        head.createTitle("OpenText Delivery Server");
        head = WebFormUtils.createHeader(head, webletInfo);
        appendLockedParameter(head);

        HtmlFramesetNode topFrameset = doc.createFrameset();

        // -------------------------------------------------------------------------
        // work frame-set
        // -------------------------------------------------------------------------
        HtmlFrameNode controlFrame = topFrameset.createFrame(session.buildUrl(webletName, "frame/control"));
        HtmlFrameNode headerFrame = topFrameset.createFrame(session.buildUrl(webletName, "frame/header"));
        HtmlFrameNode sectionFrame = topFrameset.createFrame(session.buildUrl(webletName, "frame/section"));
        HtmlFramesetNode mainFrameset = topFrameset.createFrameset(); { // create middle frameset
            HtmlFrameNode statusFrame = topFrameset.createFrame(session.buildUrl(webletName, "frame/status"));
            HtmlFrameNode navigationFrame = mainFrameset.createFrame(session.buildUrl(webletName, "frame/navigation"));
            HtmlFrameNode separatorFrame = mainFrameset.createFrame(session.buildUrl(webletName, "frame/separator"));
            HtmlFramesetNode workFrameset = mainFrameset.createFrameset(); { // create work frameset
                HtmlFrameNode desktopFrame = workFrameset.createFrame(session.buildUrl(webletName, "frame/desktop"));
                desktopFrame.setAttribute("onLoad", "parent.ioWebFormControl.updateFrame()");

                // ---------------------------------------------------------------------
                // preview main frame-set
                // ---------------------------------------------------------------------
                HtmlFramesetNode debugFrameset = workFrameset.createFrameset(); { // create work frameset
                    HtmlFrameNode previewLeftFrame = debugFrameset.createFrame(session.buildUrl(webletName, "frame/empty"));
                    HtmlFrameNode previewRightFrame = debugFrameset.createFrame(session.buildUrl(webletName, "frame/empty"));
                    if (reddotDebugWidth > 0) {
                        debugFrameset.setCols(reddotDebugWidth + ", *");
                    } else {
                        debugFrameset.setCols("50%, 50%");
                    }
                    debugFrameset.setBorder(BasicStringTool.toInt(SysProp.getProperty("de.elvotec.preview.debug.border.size"), 1));
                    debugFrameset.setFrameSpacing(BasicStringTool.toInt(SysProp.getProperty("de.elvotec.preview.debug.border.size"), 1));
                    debugFrameset.setFrameBorder(true);

                    previewLeftFrame.setName("ioWebFormPreviewLeft");
                    previewLeftFrame.setBorder(BORDER_SIZE);
                    previewLeftFrame.setFrameBorder(true);
                    previewLeftFrame.setMarginHeight(0);
                    previewLeftFrame.setMarginWidth(0);
                    previewLeftFrame.setScrolling(true);

                    previewRightFrame.setName("ioWebFormPreviewRight");
                    previewRightFrame.setBorder(BORDER_SIZE);
                    previewRightFrame.setFrameBorder(true);
                    previewRightFrame.setMarginHeight(0);
                    previewRightFrame.setMarginWidth(0);
                    previewRightFrame.setScrolling(true);
                }

                // ---------------------------------------------------------------------
                // work frame-set
                // ---------------------------------------------------------------------

                topFrameset.setRows("0, 50, 35, *, 32");
                topFrameset.setBorder(1);
                topFrameset.setFrameSpacing(1);
                topFrameset.setFrameBorder(true);

                // Columns are navigation 250, separator 18 and work area *. There is no control
                // column, because the control frame sits in the top rows here.
                mainFrameset.setCols("250, 18, *");
                mainFrameset.setBorder(1);
                mainFrameset.setFrameSpacing(0);
                mainFrameset.setFrameBorder(true);

                workFrameset.setRows(workFramesetSize);
                workFrameset.setBorder(1);
                workFrameset.setFrameSpacing(0);
                workFrameset.setFrameBorder(true);

                navigationFrame.setName("ioWebFormNavigation");
                navigationFrame.setBorder(BORDER_SIZE);
                navigationFrame.setFrameBorder(false);
                navigationFrame.setNoResize();
                navigationFrame.setMarginHeight(0);
                navigationFrame.setMarginWidth(0);
                navigationFrame.setScrolling("auto");

                separatorFrame.setName("ioWebFormSeparator");
                separatorFrame.setBorder(BORDER_SIZE);
                separatorFrame.setFrameBorder(false);
                separatorFrame.setNoResize();
                separatorFrame.setMarginHeight(0);
                separatorFrame.setMarginWidth(0);

                headerFrame.setName("ioWebFormHeader");
                headerFrame.setBorder(BORDER_SIZE);
                headerFrame.setFrameBorder(false);
                headerFrame.setNoResize();
                headerFrame.setMarginHeight(0);
                headerFrame.setMarginWidth(0);
                headerFrame.setScrolling(false);

                sectionFrame.setName("ioWebFormSection");
                sectionFrame.setBorder(BORDER_SIZE);
                sectionFrame.setFrameBorder(false);
                sectionFrame.setNoResize();
                sectionFrame.setMarginHeight(0);
                sectionFrame.setMarginWidth(0);
                sectionFrame.setScrolling(false);

                statusFrame.setName("ioWebFormStatus");
                statusFrame.setBorder(BORDER_SIZE);
                statusFrame.setFrameBorder(false);
                statusFrame.setNoResize();
                statusFrame.setMarginHeight(4);
                statusFrame.setMarginWidth(0);
                statusFrame.setScrolling(false);

                desktopFrame.setName("ioWebFormDesktop");
                desktopFrame.setBorder(BORDER_SIZE);
                desktopFrame.setFrameBorder(true);
                desktopFrame.setMarginHeight(0);
                desktopFrame.setMarginWidth(0);

                controlFrame.setName("ioWebFormControl");
                controlFrame.setBorder(BORDER_SIZE);
                controlFrame.setFrameBorder(false);
                controlFrame.setNoResize();
                controlFrame.setScrolling(false);
            }
        }

        return doc.toString();
    }

    /**
     * Getting of HTML source for frameset used in popups by default.
     *
     * @param webletInfo Weblet info
     * @param webletName Weblet name
     * @param httpsProtocol HTTPS protocol
     * @return HTML source of web frameset.
     */
    public String getFrameset_popup(String webletInfo, String webletName, boolean httpsProtocol) {
        // Same top rows as the main frameset, but without a work frameset or buttons frame. The
        // desktop and control frames go straight into the middle frameset.
        boolean previewSession = false;
        if (session.isPreviewRunning()) {
            previewSession = true;
        }

        HtmlDocumentNode doc = new HtmlDocumentNode();

        HtmlHeadNode head = doc.createHead();
        head.createTitle("OpenText Delivery Server");
        head = WebFormUtils.createHeader(head, webletInfo);
        appendLockedParameter(head);
        HtmlFramesetNode topFrameset = doc.createFrameset(); { // create frames
            HtmlFrameNode headerFrame = topFrameset.createFrame(session.buildUrl(webletName, "frame/header"));
            HtmlFrameNode sectionFrame = topFrameset.createFrame(session.buildUrl(webletName, "frame/section"));
            HtmlFramesetNode mainFrameset = topFrameset.createFrameset(); { // create middle frameset
                HtmlFrameNode statusFrame = topFrameset.createFrame(session.buildUrl(webletName, "frame/status"));
                HtmlFrameNode navigationFrame = null;
                HtmlFrameNode separatorFrame = null;
                String url = "";
                if (!previewSession) {
                    if (menuAnchor != null) {
                        url = session.buildUrl(webletName, "frame/navigation#" + menuAnchor);
                    } else {
                        url = session.buildUrl(webletName, "frame/navigation");
                    }
                    navigationFrame = mainFrameset.createFrame(url);
                    separatorFrame = mainFrameset.createFrame(session.buildUrl(webletName, "frame/separator"));
                }
                if (desktopAnchor != null) {
                    url = session.buildUrl(webletName, "frame/desktop#" + desktopAnchor);
                } else {
                    url = session.buildUrl(webletName, "frame/desktop");
                }
                HtmlFrameNode desktopFrame = mainFrameset.createFrame(url);
                // Added last, so the control frame takes the zero-width final column of "250, 18,
                // *, 0", or of "*, 0" in a preview.
                HtmlFrameNode controlFrame = mainFrameset.createFrame(getControlUrl(webletName, httpsProtocol));

                // -------------------------------------------------------------------------
                // work frame-set
                // -------------------------------------------------------------------------

                topFrameset.setRows("50, 35, *, 32");
                topFrameset.setBorder(BORDER_SIZE);
                topFrameset.setFrameSpacing(BORDER_SIZE);
                topFrameset.setFrameBorder(false);

                mainFrameset.setCols(previewSession ? "*, 0" : "250, 18, *, 0");
                mainFrameset.setBorder(BORDER_SIZE);
                mainFrameset.setFrameSpacing(BORDER_SIZE);
                mainFrameset.setFrameBorder(false);

                if (!previewSession) {
                    navigationFrame.setName("ioWebFormNavigation");
                    navigationFrame.setBorder(BORDER_SIZE);
                    navigationFrame.setFrameBorder(false);
                    navigationFrame.setNoResize();
                    navigationFrame.setMarginHeight(0);
                    navigationFrame.setMarginWidth(0);
                    navigationFrame.setScrolling("auto");

                    separatorFrame.setName("ioWebFormSeparator");
                    separatorFrame.setBorder(BORDER_SIZE);
                    separatorFrame.setFrameBorder(false);
                    separatorFrame.setNoResize();
                    separatorFrame.setMarginHeight(0);
                    separatorFrame.setMarginWidth(0);
                }

                headerFrame.setName("ioWebFormHeader");
                headerFrame.setBorder(BORDER_SIZE);
                headerFrame.setFrameBorder(false);
                headerFrame.setNoResize();
                headerFrame.setMarginHeight(0);
                headerFrame.setMarginWidth(0);
                headerFrame.setScrolling(false);

                sectionFrame.setName("ioWebFormSection");
                sectionFrame.setBorder(BORDER_SIZE);
                sectionFrame.setFrameBorder(false);
                sectionFrame.setNoResize();
                sectionFrame.setMarginHeight(0);
                sectionFrame.setMarginWidth(0);
                sectionFrame.setScrolling(false);

                statusFrame.setName("ioWebFormStatus");
                statusFrame.setBorder(BORDER_SIZE);
                statusFrame.setFrameBorder(false);
                statusFrame.setNoResize();
                statusFrame.setMarginHeight(4);
                statusFrame.setMarginWidth(0);
                statusFrame.setScrolling(false);

                desktopFrame.setName("ioWebFormDesktop");
                desktopFrame.setBorder(BORDER_SIZE);
                desktopFrame.setFrameBorder(false);
                desktopFrame.setNoResize();
                // The desktop frame keeps a 50-pixel top and bottom margin here, while the other
                // layouts use 0.
                desktopFrame.setMarginHeight(50);
                desktopFrame.setMarginWidth(0);
                controlFrame.setName("ioWebFormControl");
                controlFrame.setBorder(BORDER_SIZE);
                controlFrame.setFrameBorder(false);
                controlFrame.setNoResize();
                controlFrame.setScrolling(false);
            }
        }

        return doc.toString();
    }

    /**
     * Getting of HTML source for frameset used on login page.
     *
     * @param webletInfo Weblet info
     * @param webletName Weblet name
     * @param httpsProtocol HTTPS protocol
     * @return HTML source of web frameset.
     */
    public String getFrameset_login(String webletInfo, String webletName, boolean httpsProtocol) {
        // Minimal layout for the login page. The rows "0, 50, *" stand for a hidden control frame,
        // a 50-pixel header and the desktop.
        HtmlDocumentNode doc = new HtmlDocumentNode();
        HtmlHeadNode head = doc.createHead();
        head.createTitle("OpenText Delivery Server");
        head = WebFormUtils.createHeader(head, webletInfo);
        appendLockedParameter(head);

        HtmlFramesetNode topFrameset = doc.createFrameset();

        HtmlFrameNode controlFrame = topFrameset.createFrame(getControlUrl(webletName, httpsProtocol));
        HtmlFrameNode headerFrame = topFrameset.createFrame(session.buildUrl(webletName, "frame/header"));
        HtmlFrameNode desktopFrame = topFrameset.createFrame(session.buildUrl(webletName, "frame/desktop"));

        // -------------------------------------------------------------------------
        // work frame-set
        // -------------------------------------------------------------------------
        topFrameset.setRows("0, 50, *");
        topFrameset.setBorder(BORDER_SIZE);
        topFrameset.setFrameSpacing(BORDER_SIZE);
        topFrameset.setFrameBorder(false);

        headerFrame.setName("ioWebFormHeader");
        headerFrame.setBorder(BORDER_SIZE);
        headerFrame.setFrameBorder(false);
        headerFrame.setNoResize();
        headerFrame.setMarginHeight(0);
        headerFrame.setMarginWidth(0);
        headerFrame.setScrolling(false);

        desktopFrame.setName("ioWebFormDesktop");
        desktopFrame.setBorder(BORDER_SIZE);
        desktopFrame.setFrameBorder(false);
        desktopFrame.setNoResize();
        desktopFrame.setMarginHeight(0);
        desktopFrame.setMarginWidth(0);
        controlFrame.setName("ioWebFormControl");
        controlFrame.setBorder(BORDER_SIZE);
        controlFrame.setFrameBorder(false);
        controlFrame.setNoResize();
        controlFrame.setScrolling(false);

        return doc.toString();
    }

    /**
     * HTML source for frame displaying the logo
     *
     * @param webletInfo Weblet info
     * @return HTML source of web frameset.
     */
    public String getLogoFrame(String webletInfo) {
        HtmlDocumentNode doc = new HtmlDocumentNode();
        HtmlHeadNode head = doc.createHead();
        HtmlBodyNode body = doc.createBody();

        // The logo's alternative text combines the product constant build string with
        // BuildNumber's build date.
        HtmlImageNode logo = WebFormUtils.getImageNode("image.logo", "OpenText Delivery Server [" + ProductConstants.BUILD_STRING + " " + BuildNumber.getBUILD_DATE() + "]");

        WebFormUtils.createHeader(head, webletInfo);

        body.setBackgroundImage(WebFormUtils.getImageURL("image.navigation"));
        body.setBackgroundColor("#FFFFFF");
        body.setTextColor("#000000");
        body.appendChild(logo);

        return doc.toString();
    }

    public String getControlFrame() {
        // Builds a page for the control frame whose script points each flagged sibling frame at
        // its frame URL. Flags are only read here, never reset, so they keep their values across
        // calls until a setter changes them.
        boolean isCMS = false;
        if (session != null && session.getValue("session.cms.connection") != null) {
            isCMS = true;
        }

        HtmlDocumentNode doc = new HtmlDocumentNode();
        HtmlHeadNode head = doc.createHead();
        doc.createBody();
        head = WebFormUtils.createHeader(head, null);

        HtmlScriptNode script = new HtmlScriptNode("JavaScript");
        StringBuilder buffer = new StringBuilder();
        // The current time is added as a query parameter so each reload gets a different URL, for
        // example "...frame/desktop?time=1700000000000".
        String timeStamp = "?time=" + System.currentTimeMillis();
        // The section frame exists only in the MAIN, MAIN_2 and POPUP layouts, and not for CMS
        // sessions, so it is reloaded only under those conditions.
        if (mustReloadSection && !isCMS && (framesetType == FrameSetType.MAIN || framesetType == FrameSetType.MAIN_2 || framesetType == FrameSetType.POPUP)) {
            buffer.append(" parent.").append("ioWebFormSection").append(".location.href=\"");
            buffer.append(session.buildUrl(webletName, "frame/section"));
            buffer.append(timeStamp);
            buffer.append("\";");
        }

        if (mustReloadDesktop) {
            buffer.append(" parent.").append("ioWebFormDesktop").append(".location.href=\"");
            buffer.append(session.buildUrl(webletName, "frame/desktop"));
            buffer.append(timeStamp);
            // The anchor is written after the timestamp so that the fragment stays at the end of
            // the URL.
            if (desktopAnchor != null) {
                buffer.append("#");
                buffer.append(desktopAnchor);
            }
            buffer.append("\";");
        }

        // Only layouts that have a buttons frame driven by leftActions and rightActions are
        // listed: MAIN, CMS and OTSC.
        if (mustReloadActions && (framesetType == FrameSetType.MAIN || framesetType == FrameSetType.CMS || framesetType == FrameSetType.OTSC)) {
            buffer.append(" parent.").append("ioWebFormButtons").append(".location.href=\"");
            buffer.append(session.buildUrl(webletName, "frame/buttons"));
            buffer.append(timeStamp);
            buffer.append("\";");
        }

        if (mustReloadNavigation && !isCMS && framesetType != FrameSetType.CMS) {
            buffer.append(" parent.").append("ioWebFormNavigation").append(".location.href=\"");
            buffer.append(session.buildUrl(webletName, "frame/navigation"));
            buffer.append(timeStamp);
            buffer.append("\";");
        }

        // The header frame reloads on every call, with no flag, except for the CMS type or a CMS
        // session, neither of which has a header frame.
        if (framesetType != WebFormConstants.FrameSetType.CMS && !isCMS) {
            buffer.append(" parent.").append("ioWebFormHeader").append(".location.href=\"");
            buffer.append(session.buildUrl(webletName, "frame/header"));
            buffer.append(timeStamp);
            buffer.append("\";");
        }

        if (!isCMS && mustReloadStatus && (framesetType == FrameSetType.MAIN || framesetType == FrameSetType.MAIN_2 || framesetType == FrameSetType.CMS || framesetType == FrameSetType.POPUP)) {
            buffer.append(" parent.").append("ioWebFormStatus").append(".location.href=\"");
            buffer.append(session.buildUrl(webletName, "frame/status"));
            buffer.append(timeStamp);
            buffer.append("\";");
        }

        script.addScriptCode(buffer.toString());
        head.appendChild(script);
        return doc.toString();
    }

    private String getControlUrl(String webletName, boolean httpsProtocol) {
        // Unless the whole frameset is being rebuilt, the control frame loads the URL returned by
        // the session data's popUrl. During a rebuild it gets the frame/empty URL over HTTPS and
        // an empty string otherwise.
        if (!mustReloadFrameSet) {
            return session.getIdeaSessionData().popUrl();
        }

        String emptyUrl = "";
        if (httpsProtocol) {
            emptyUrl = session.buildUrl(webletName, "frame/empty");
        }
        return emptyUrl;
    }

    /**
     * Calculates a HTML source of a navigation frame.
     *
     * @param aSession Web components
     * @param req Web request
     * @param aTable table for navigation.
     * @param webletInfo weblet info
     *
     * @return getted HTML source of navigation frame.
     * @throws Exception if unable to create navigation.
     */
    public String getNavigationFrame(WebletSession aSession, WebletRequestImpl req, HtmlNode aTable, String webletInfo) throws Exception {
        // A null aSession falls back to the form's session. A null table is replaced by the menu
        // table that NavigationMenuHelper builds from the session and the request.
        WebletSession session = getSession(aSession);
        HtmlNode table = aTable;

        boolean httpsProtocol = req.isHttpsProtocol();

        HtmlDocumentNode doc = new HtmlDocumentNode();

        HtmlHeadNode head = doc.createHead();
        head = WebFormUtils.createHeader(head, webletInfo);
        WebFormUtils.setStyleSheetBlob(head, "navigstyle.css");
        // The inline emptyUrl and caption script goes before mainscript.js is linked, so the
        // variables exist when that file runs.
        appendNavigationScriptNode(head, httpsProtocol);
        WebFormUtils.setScriptBlob(head, "mainscript.js");

        HtmlBodyNode body = new HtmlBodyNode();
        body.setAttribute("style", "overflow: auto;");
        doc.appendChild(body);
        if (table == null) {
            table = NavigationMenuHelper.getNavigationTable(session, req);
        }

        body.appendChild(table);
        return doc.toString();
    }

    /**
     * Row setting.
     */
    public HtmlTableRowNode setRow(HtmlTableNode table, String aImage, String css, boolean rowTop, String rowH, int imageH,
                                   int imageW, int colSpan, int td_W) {
        // Builds a one-cell row holding a spacer image, "shim" by default. A value of -1 for
        // colSpan or td_W leaves that attribute unset. For example, getTitleFrame's
        // setRow(infoTable, null, "emptyTop", false, "15", 15, 1, -1, -1) gives a 15-pixel row
        // with a 1x15 shim in class emptyTop.
        String image = "shim";
        if (aImage != null) {
            image = aImage;
        }

        // imageW is passed before imageH here, although setRow takes height first in its own
        // parameters.
        HtmlImageNode imageNode = WebFormUtils.getImageNode(image, null, imageW, imageH);
        HtmlTableRowNode row = table.createRow();
        imageNode.setShortClosing();
        imageNode.setNoOpeningIndent(true);

        if (rowTop) {
            row.setAttribute("valign", "top");
        }
        if (rowH != null) {
            row.setAttribute("height", rowH);
        }

        HtmlTableDataNode data = row.createData(imageNode);

        if (colSpan > -1) {
            data.setColSpan(colSpan);
        }
        if (css != null) {
            data.setClass(css);
        }
        if (td_W > -1) {
            data.setWidth(td_W);
        }

        data.setNoClosingIndent(true);
        return row;
    }

    /**
     * HTML source for separator frame
     *
     * @param webletInfo weblet info
     * @return HTML source of separator frame
     */
    public String getSeparatorFrame(String webletInfo) {
        // Full-size table whose only cell holds a 13%-wide inner table with the separator
        // background and a 12x1 shim.
        HtmlDocumentNode doc = new HtmlDocumentNode();
        HtmlHeadNode head = doc.createHead();
        head = WebFormUtils.createHeader(head, webletInfo);
        WebFormUtils.setStyleSheetBlob(head, "emptystyle.css");

        HtmlBodyNode body = new HtmlBodyNode(-1, null);
        doc.appendChild(body);

        HtmlTableNode table = new HtmlTableNode(0, 0, 0, "frame");
        table.setWidthInPercent(100);
        table.setHeightInPercent(100);
        body.appendChild(table);

        HtmlTableRowNode mRow = table.createRow();
        mRow.setAttribute("valign", "top");
        HtmlTableNode lTable = new HtmlTableNode(0, 0, 0, null);
        lTable.setWidthInPercent(13);
        lTable.setHeightInPercent(100);
        lTable.setAttribute("background", WebFormElement.buildSource("image.separator_bg"));
        lTable.createRow().createData(WebFormUtils.getImageNode("shim", null, 12, 1));

        mRow.createData(lTable);
        return doc.toString();
    }

    /**
     * HTML source for title frame
     *
     * @param webletInfo weblet info
     * @return HTML source for title frame
     */
    public String getTitleFrame(String webletInfo) {
        // The START layout has no title frame, so an empty page body is returned. setWindowTitle
        // runs first so that windowTitle is filled before the page is built.
        if (framesetType == FrameSetType.START) {
            return ("");
        }
        setWindowTitle();

        HtmlDocumentNode doc = new HtmlDocumentNode();
        HtmlHeadNode head = doc.createHead();
        head = WebFormUtils.createHeader(head, webletInfo);

        HtmlMetaNode formIdNode = new HtmlMetaNode("formid", formID);
        head.appendChild(formIdNode);

        WebFormUtils.setStyleSheetBlob(head, "infostyle.css");

        HtmlBodyNode body = new HtmlBodyNode(-1, null);
        doc.appendChild(body);

        // Popups, login and CMS popups get only an empty body in class topPop. Other layouts get
        // the info table, and CMS leaves out the spacer row and the title caption.
        if (framesetType != FrameSetType.POPUP && framesetType != FrameSetType.LOGIN && framesetType != FrameSetType.CMS_POPUP) {
            body.setClass("top");
            HtmlTableNode infoTable = new HtmlTableNode(0, 0, 0, "topFrame");
            infoTable.setWidthInPercent(100);
            infoTable.setHeightInPercent(100);
            body.appendChild(infoTable);

            if (framesetType != FrameSetType.CMS) {
                setRow(infoTable, null, "emptyTop", false, "15", 15, 1, -1, -1);
            }

            HtmlTableRowNode infoTableRow = infoTable.createRow();
            infoTableRow.setAttribute("valign", "top");

            HtmlTableDataNode infoTableData = infoTableRow.createData();
            HtmlTableNode borderTable = new HtmlTableNode(0, 0, 0, null);
            borderTable.setWidthInPercent(100);
            borderTable.setBackgroundColor("#FFFFFF");
            infoTableData.appendChild(borderTable);

            HtmlTableRowNode borderTableRow = borderTable.createRow();
            HtmlTableDataNode borderTableData = borderTableRow.createData();
            HtmlTableNode outerTable = new HtmlTableNode(0, 0, 0, "topTableOuter");
            borderTableData.appendChild(outerTable);

            if (framesetType != FrameSetType.CMS) {
                borderTableData.setClass("topBorder");
                fillTitleFrameInfoFields(outerTable);
            }
        } else {
            body.setClass("topPop");
        }
        return doc.toString();
    }

    /**
     * HTML source for header frame
     *
     * @param aSession Web components
     * @param webletInfo Weblet info
     * @param isHttpsProtocol HTTPS protocol
     * @return HTML source of header frame
     */
    public String getHeaderFrame(WebletSession aSession, String webletInfo, boolean isHttpsProtocol) {
        // START returns an empty string. On LOGIN the logo is not clickable, the unlock key is
        // skipped and the settings, help and logout strip is left out.
        if (framesetType == FrameSetType.START) {
            return ("");
        }
        WebletSession session = getSession(aSession);

        HtmlDocumentNode doc = new HtmlDocumentNode();
        HtmlHeadNode head = doc.createHead();
        head = WebFormUtils.createHeader(head, webletInfo);
        WebFormUtils.setStyleSheetBlob(head, "headerstyle.css");
        WebFormUtils.setScriptBlob(head, "navigscript.js");
        appendNavigationScriptNode(head, isHttpsProtocol);

        HtmlBodyNode body = new HtmlBodyNode(-1, null);
        doc.appendChild(body);

        HtmlTableNode outTable = new HtmlTableNode(0, 0, 0, "topFrame");
        outTable.setWidthInPercent(100);
        outTable.setHeightInPercent(100);
        outTable.setAttribute("background", WebFormUtils.getImageURL("header_bg"));
        body.appendChild(outTable);

        HtmlTableRowNode row = outTable.createRow();
        row.setAttribute("height", "50");

        // The logo and unlock cells are created before the button cell, so they appear left of it
        // in the header row.
        setLogo(row, FrameSetType.LOGIN != framesetType);
        setUnlockKey(session, row, FrameSetType.LOGIN != framesetType);

        if (FrameSetType.LOGIN != framesetType) {

            { // BUTTONS
                HtmlTableNode actionTable = new HtmlTableNode(0, 0, 0, null);
                actionTable.setHeight(28);
                actionTable.setAttribute("class", "actionBorder");
                actionTable.setAttribute("background", WebFormUtils.getImageURL("support_bg"));
                HtmlTableDataNode actionData = row.createData(actionTable);
                actionData.setVAlign(1); // MIDDLE
                actionData.setHAlign(2); // RIGHT
                HtmlTableRowNode actRow = actionTable.createRow();
                actRow.setAttribute("height", "28");
                // The cells run settings, separator, help, separator, logout. Each action chooses
                // an image link or a form button according to the menu context.
                actRow.createData(getSettingAction(session)); // Settings
                createSeparator(actRow);
                actRow.createData(getOnlineHelpAction(session)); // Help
                createSeparator(actRow);
                actRow.createData(getLogOutAction(session)); // Log Out
            }
        }
        return doc.toString();
    }

    /**
     * Adds a cell only when enabled and the menu context reports an unlock key. With active
     * navigation it shows an image link to the "unlock form" action of "culck"; otherwise it shows
     * an "alert" form button.
     */
    private void setUnlockKey(WebletSession session, HtmlTableRowNode row, boolean enabled) {
        if (enabled) {
            MenuContext context = getMenuContext(session);
            if (context.isUnlockKey()) {
                CisResourceBundle rsrc = session.getResourceBundle();
                WebFormTable lockedkeytable = new WebFormTable();
                lockedkeytable.setCellPadding(1);
                lockedkeytable.setCellSpacing(1);
                if (context.isNavigationActive()) {
                    String url = session.buildUrl("culck", "unlock form");
                    WebFormImageAnchor imageAnchor = new WebFormImageAnchor(url, "alert", null, "remoteSubmit",
                            rsrc.get("hfl_SCM_SystemKeyUnlockNow"));
                    imageAnchor.setWithBorder(false);
                    lockedkeytable.createAndAppendCell(imageAnchor);
                } else {
                    WebFormAction button = new WebFormAction(session, "alert", null, null, (String[][]) null, rsrc.get("hfl_SCM_SystemKeyUnlockNow"));
                    button.setWithBorder(false);
                    button.setOrigSize();
                    lockedkeytable.createAndAppendCell(button);
                }

                row.createData(lockedkeytable.getHtmlNode());
            }
        }
    }

    private void setLogo(HtmlTableRowNode row, boolean linked) {
        // getSession(null) returns the form's own session, so the popup URL is built from it.
        WebletSession adminSession = getSession(null); // Logo
        // The info popup opens 330 pixels wide, 520 high for a logged-in user and 200 for an
        // anonymous or missing one, following isUserLogon.
        String popupHeight = "520";
        if (!isUserLogon()) {
            popupHeight = "200";
        }
        HtmlImageNode logo = WebFormUtils.getImageNode("logo", null);
        if (linked) {
            logo.setAttribute("onClick", "executePopupWindow('" + adminSession.buildUrl("iam", "info") + "', 330, " + popupHeight
                    + " ); return false;");
        }

        HtmlTableDataNode logoData = row.createData(logo);
        logoData.setVAlign(1); // MIDDLE
        logoData.setHAlign(0); // LEFT
    }

    /**
     * Adds a centred separator image cell 24 pixels high, with 10-pixel side padding, between
     * header actions.
     */
    private void createSeparator(HtmlTableRowNode row) {
        HtmlTableDataNode data = row.createData(WebFormUtils.getImageNode("support_button_separator", null, -1, 24));
        data.setVAlign(1);
        data.setHAlign(1);
        data.setAttribute("style", "padding-left: 10px; padding-right: 10px;");
    }

    /**
     * HTML source for button frame
     * @param webletInfo Weblet info
     * @param httpsProtocol HTTPS protocol
     * @return HTML source of button frame
     */
    public String getButtonsFrame(String webletInfo, boolean httpsProtocol) {
        // START returns an empty string. A session value "visitor-formid" switches the script from
        // mainscript.js to testformscript.js.
        if (framesetType == FrameSetType.START) {
            return ("");
        }
        HtmlDocumentNode doc = new HtmlDocumentNode();
        HtmlHeadNode head = doc.createHead();
        head = WebFormUtils.createHeader(head, webletInfo);
        appendScriptNode(head, httpsProtocol);
        if (session != null && session.getValue("visitor-formid") != null) {
            WebFormUtils.setScriptBlob(head, "testformscript.js");
        } else {
            WebFormUtils.setScriptBlob(head, "mainscript.js");
        }
        WebFormUtils.setStyleSheetBlob(head, "buttonsstyle.css");
        HtmlBodyNode body = new HtmlBodyNode(-1, null);
        doc.appendChild(body);
        body.setClass("bottom");
        HtmlTableNode topTable = new HtmlTableNode(0, 0, 0, "topFrame");
        topTable.setWidthInPercent(100);
        body.appendChild(topTable);
        // Layouts outside MAIN, CMS and OTSC get only a 3-pixel border row. Only these three list
        // their actions here; popup and login layouts show them inside the desktop window instead.
        if (framesetType != FrameSetType.MAIN && framesetType != FrameSetType.CMS && framesetType != FrameSetType.OTSC) {
            setRow(topTable, null, "bottomBorderMenu", false, "3", 3, 1, -1, -1);
        } else {
            HtmlTableRowNode topTableRow = topTable.createRow();
            topTableRow.setAttribute("valign", "top");
            HtmlTableDataNode topTableData = topTableRow.createData();
            HtmlTableNode borderTable = new HtmlTableNode(0, 0, 0, null);
            borderTable.setWidthInPercent(100);
            borderTable.setBackgroundColor("#FFFFFF");
            topTableData.appendChild(borderTable);
            HtmlTableRowNode borderTableRow = borderTable.createRow();
            borderTableRow.setAttribute("valign", "middle");
            // The action table is built only when at least one left or right action exists;
            // otherwise the border table stays empty.
            if (leftActions.size() > 0 || rightActions.size() > 0) {
                HtmlTableNode table = new HtmlTableNode(2, 3, 0, "bottomTableOuter");
                table.setAttribute("bgcolor", "red");
                HtmlTableDataNode borderTableData = borderTableRow.createData(table);
                borderTableData.setClass("bottomBorder");
                HtmlTableRowNode row = table.createRow();
                row.setAttribute("valign", "middle");
                HtmlTableNode bottomTable = new HtmlTableNode(0, 0, 0, "bottomTableSubCaption");
                HtmlTableRowNode bottomRow = bottomTable.createRow();
                bottomRow.setAttribute("valign", "middle");
                row.createData(bottomTable);
                HtmlTableNode actionTable = new HtmlTableNode();
                actionTable.setHeightInPercent(100);
                actionTable.setWidthInPercent(100);
                actionTable.setHAlign(1);
                HtmlTableDataNode actionData = bottomRow.createData(actionTable);
                actionData.setClass("bottomTableSubCaptionCol");
                HtmlTableRowNode actionRow = actionTable.createRow();

                boolean useSize = false;
                boolean first = true;
                boolean spaceData = true;

                // In CMS with a help id, the help link takes the first left cell. spaceData is set
                // to false so that no empty leading cell is added before the left actions.
                if (framesetType == FrameSetType.CMS && helpID != null) {
                    HtmlTableDataNode tableLeftData = actionRow.createData("");
                    tableLeftData.setClass("ioWebFormLeftActions");
                    spaceData = false;
                    tableLeftData.appendChild(getOnlineHelp());
                    useSize = true;
                }
                // LEFT
                Iterator leftActionsIter = leftActions.iterator();
                while (leftActionsIter.hasNext()) {
                    if (spaceData) {
                        actionRow.createData("");
                        spaceData = false;
                    }
                    WebFormElement action = (WebFormElement) leftActionsIter.next();
                    HtmlTableDataNode tableLeftData = actionRow.createData();
                    tableLeftData.setClass("ioWebFormLeftActions");
                    tableLeftData.appendChild(action.getHtmlNode());
                    useSize = true;
                }
                // RIGHT
                HtmlTableDataNode tableRightData = null;
                // useSize is reset to false and never raised in the right loop, so only the first
                // right action gets a spacer cell before it. For example, two left and one right
                // action give the cells [empty, L1, L2, spacer, R1].
                first = true;
                useSize = false;
                Iterator rightActionsIter = rightActions.iterator();
                while (rightActionsIter.hasNext()) {
                    WebFormElement action = (WebFormElement) rightActionsIter.next();
                    if (first || useSize) {
                        first = false;
                        tableRightData = actionRow.createData(" "); // spacer
                        tableRightData.setClass("buttonSpacerFirst");
                    }

                    tableRightData = actionRow.createData(action.getHtmlNode());
                    tableRightData.setClass("ioWebFormRightActions");
                }
            }
        }
        return doc.toString();
    }

    /**
     * HTML source for empty frame
     * @param webletInfo Weblet info
     * @param left position of empty frame
     * @return HTML source of empty frame
     */
    public String getEmptyFrame(String webletInfo, boolean left) {
        // Draws a thin border column beside a 13-pixel blank column, with the border on the right
        // when left is true and on the left otherwise, then a 15-pixel row spanning both columns.
        HtmlDocumentNode doc = new HtmlDocumentNode();
        HtmlHeadNode head = doc.createHead();
        head = WebFormUtils.createHeader(head, webletInfo);
        WebFormUtils.setStyleSheetBlob(head, "emptystyle.css");
        HtmlBodyNode body = new HtmlBodyNode(-1, null);

        body.setClass("base");

        doc.appendChild(body);
        HtmlTableNode table = new HtmlTableNode(0, 0, 0, "frame");
        table.setWidthInPercent(100);
        table.setHeightInPercent(100);
        body.appendChild(table);
        HtmlTableRowNode row;

        if (left) {
            // The spacer row is 13 pixels wide, and the 2-pixel border cell is appended after it,
            // so the border ends up at the inner edge.
            row = setRow(table, null, null, false, null, 1, 13, -1, 13);
            HtmlTableDataNode data = row.createData(WebFormUtils.getImageNode("shim", null, 2, 1));
            data.setClass("border");
            data.setWidth(2);
        } else {
            row = setRow(table, null, "border", false, null, 1, 2, -1, 2);

            HtmlTableDataNode data = row.createData(WebFormUtils.getImageNode("shim", null, 13, 1));
            data.setWidth(13);
        }
        row.setAttribute("valign", "top");
        setRow(table, null, null, false, "15", 15, 15, 2, 15);
        return doc.toString();
    }

    /**
     * Adds a 25-pixel caption row with the title-bar background, a 10-pixel spacer cell and the
     * major title, then an empty row under it.
     */
    private void fillTitleFrameInfoFields(HtmlTableNode outerTable) {
        HtmlTableRowNode outerTableRow = outerTable.createRow();
        outerTableRow.setHeight(25);

        HtmlTableDataNode outerTableData = outerTableRow.createData(); { // create caption
            HtmlTableNode titleTable = new HtmlTableNode(0, 0, 0, "topTableCaption"); {
                titleTable.setAttribute("background", WebFormUtils.getImageURL("image.bg.titlebar"));
                outerTableData.appendChild(titleTable);

                HtmlTableRowNode titleTableRow = titleTable.createRow();
                titleTableRow.setHeight(25);

                HtmlTableDataNode titleTableDataSpace = titleTableRow.createData(" ");
                titleTableDataSpace.setWidth(10);

                HtmlTableDataNode titleTableData = titleTableRow.createData(getDialogName());
                titleTableData.setClass("topTableCaptionCol");
            }
        }

        HtmlTableRowNode infoRow = outerTable.createRow();
        infoRow.createData();
    }

    /** @return the major title of the form. */
    public String getDialogName() {
        return majorTitle;
    }

    /**
     * Zugriff auf Objektinformationen.
     */
    public String getObjectInfoStringAsHtml() {
        return getObjectInfoStringAsHtml(true);
    }

    /**
     * Zugriff auf Objektinformationen.
     */
    public String getObjectInfoStringAsHtml(boolean includeKey) {
        if (objectInfo == null) {
            return null;
        }

        StringBuilder result = new StringBuilder();
        int size = objectInfo.size();
        String value;
        String tooltip;
        for (int i = 0; i < size; i++) {
            if (i % 2 == 0) {
                if (includeKey) {
                    result.append("\uF777<").append("b").append("\uF777>").append(objectInfo.get(i)).append(":")
                            .append("\uF777<").append("/b").append("\uF777>").append(" ");
                }
            } else {
                value = objectInfo.get(i);
                // An empty value anywhere makes the whole method return null, even after earlier
                // pairs have been written.
                if (StringUtils.isEmptyString(value)) {
                    return null;
                }
                tooltip = null;
                // Values longer than 62 characters are shortened to " ... " plus their last 60
                // characters. A 70-character value loses its first 10. The full text survives only
                // as the title attribute in the keyless form.
                if (value.length() > 62) {
                    tooltip = '\uF777' + "\"" + value + '\uF777' + "\"";
                    value = " ... " + value.substring(value.length() - 60);
                }
                if (includeKey) {
                    result.append(value).append("").append('\uF777').append("&").append("nbsp;");
                } else {
                    result.append("\uF777<").append("B");
                    if (tooltip != null) {
                        result.append(" title=").append(tooltip);
                    }
                    result.append('\uF777').append(">");
                    result.append(value);
                    result.append("\uF777<").append("/B").append('\uF777').append(">");
                }
            }
        }
        return result.toString();
    }

    /**
     * HTML source for main frame
     * @param webletInfo Weblet info
     * @param httpsProtocol HTTPS protocol
     * @return HTML source of main frame
     */
    public String getDesktopFrame(String webletInfo, boolean httpsProtocol) {
        // START returns an empty string. setActiveElement runs first so that the focusId variable
        // and the setFocus() onLoad call see the chosen focus field.
        if (framesetType == FrameSetType.START) {
            return ("");
        }
        setActiveElement();

        HtmlDocumentNode doc = new HtmlDocumentNode();

        HtmlHeadNode head = doc.createHead();
        head = WebFormUtils.createHeader(head, webletInfo);

        if (headMetaNode != null) {
            head.appendChild(headMetaNode);
        }

        // Added on every call, after any names the caller supplied. popup.js is added only when
        // DIVs exist.
        scriptNameList.add("mainscript.js");
        if (divisionList != null) {
            scriptNameList.add("popup.js");
        }

        // The inline variables (emptyUrl, timeoutButton, focusId, keyboard handler) are placed
        // before the linked script files. The custom script node, the editor script and the
        // stylesheet follow.
        appendScriptNode(head, httpsProtocol);

        Iterator iter = scriptNameList.iterator();
        while (iter.hasNext()) {
            WebFormUtils.setScriptBlob(head, (String) iter.next());
        }

        if (scriptNode != null) {
            head.appendChild(scriptNode);
        }
        if (textAreaId != null) {
            setEditorScript(head);
        }

        WebFormUtils.setStyleSheetBlob(head, "mainstyle.css");

        HtmlBodyNode body = new HtmlBodyNode(-1, null);
        body.setAttribute("style", "overflow: auto;");

        // Caller attributes are applied after the default overflow style, so a "style" entry
        // replaces it. The LOGIN branch below sets style again and wins over both.
        if (bodyAttr != null) {
            for (String key : bodyAttr.keySet()) {
                body.setAttribute(key, bodyAttr.get(key));
            }
        }

        doc.appendChild(body);
        body.setClass("content");

        if (framesetType == FrameSetType.LOGIN) {
            body.setAttribute("style", "background: #D4D4D4 url(" + WebFormUtils.getImageURL("intro_bg") + ") no-repeat fixed left bottom; overflow: hidden;");
        } else {
            body.setBackgroundColor("#FFFFFF");
        }

        // The onLoad attribute is built from the focus, the onLoad list and the timeout, in that
        // order.
        setOnLoadAttribute(body);

        HtmlFormNode form = new HtmlFormNode();
        body.appendChild(form);
        form.setMethod("post");
        form.setName("ioForm");

        if (webletEnctype != null) {
            form.setEnctype(webletEnctype);
        }
        if (onSubmit != null) {
            form.setOnSubmit(onSubmit);
        }

        // The form posts to webletName/webletAction and targets the hidden control frame, so the
        // desktop stays in place while the response loads.
        form.setAction(session.buildUrl(webletName, webletAction));
        form.setTarget("ioWebFormControl");

        // Each DIV is appended before the desktop elements, with its header DIV first when it has
        // one.
        if (divisionList != null) { // append DIV's before
            Iterator divIter = divisionList.iterator();
            while (divIter.hasNext()) {
                WebFormDIV elem = ((WebFormDIV) divIter.next());
                if (elem.hasHeader()) {
                    form.appendChild(elem.getHeaderWebFormDIV().getHtmlNode());
                }
                form.appendChild(elem.getHtmlNode());
            }
        }
        // display action buttons inside the window; only for popups and login
        HtmlTableNode table = null;
        // Popup, CMS popup and login layouts have no buttons frame, so the actions are built here
        // in the same cell pattern as getButtonsFrame, plus a trailing empty cell.
        if ((framesetType == FrameSetType.POPUP || framesetType == FrameSetType.CMS_POPUP || framesetType == FrameSetType.LOGIN)
                && (leftActions.size() > 0 || rightActions.size() > 0)) {
            table = new HtmlTableNode();
            table.setHeight(40);
            table.setHAlign(1);
            table.setWidthInPercent(100);
            HtmlTableRowNode row = table.createRow();
            boolean useSize = false;
            boolean first;
            boolean spaceData = true;
            // LEFT
            Iterator leftActionsIter = leftActions.iterator();
            while (leftActionsIter.hasNext()) {
                if (spaceData) {
                    row.createData("");
                    spaceData = false;
                }
                WebFormElement action = (WebFormElement) leftActionsIter.next();
                HtmlTableDataNode tableLeftData = row.createData();
                tableLeftData.setClass("ioWebFormLeftActions");
                tableLeftData.appendChild(action.getHtmlNode());
                useSize = true;
            }
            // RIGHT
            HtmlTableDataNode tableRightData = null;
            first = true;
            useSize = false;
            Iterator rightActionsIter = rightActions.iterator();
            while (rightActionsIter.hasNext()) {
                WebFormElement action = (WebFormElement) rightActionsIter.next();
                if (first || useSize) {
                    first = false;
                    tableRightData = row.createData(" "); // spacer
                    tableRightData.setClass("buttonSpacerFirst");
                }

                tableRightData = row.createData(action.getHtmlNode());
                tableRightData.setClass("ioWebFormRightActions");
            }
            row.createData("");
        }

        // Every window takes the current frameset type. Only the first window receives the tab
        // strip, and only when tabs exist and displayTabulator is true.
        boolean firstWindow = true;
        Iterator<WebFormElement> desktopIter = desktop.iterator();
        while (desktopIter.hasNext()) {
            WebFormElement webFormElement = desktopIter.next();
            if (webFormElement.isWebFormWindow()) {
                WebFormWindow window = (WebFormWindow) webFormElement;
                window.setFramesetType(framesetType);
                if (firstWindow) {
                    firstWindow = false;
                    if (tabulator != null && displayTabulator) {
                        window.insertTabulator(getTabulatorNode());
                    }
                }
                // append action
                if ((framesetType == FrameSetType.POPUP || framesetType == FrameSetType.CMS_POPUP || framesetType == FrameSetType.LOGIN)
                        && (table != null) && (!desktopIter.hasNext()) && (!window.hasAction())) {
                    window.insertAction(table);
                }
            }
            form.appendChild(webFormElement.getHtmlNode());
        }

        // The help id overrides the form id in the txWebFormId field. This field comes before the
        // caller's hidden fields and the rdenotrim field.
        form.appendChild(new WebFormHiddenField("txWebFormId", (webFormHelpID != null) ? webFormHelpID : formID).getHtmlNode());

        Iterator hiddenIter = hiddenFields.iterator();
        while (hiddenIter.hasNext()) {
            form.appendChild(((WebFormElement) hiddenIter.next()).getHtmlNode());
        }

        if (noTrim != null) {
            form.appendChild(new WebFormHiddenField("rdenotrim", noTrim).getHtmlNode());
        }
        return doc.toString();
    }

    /**
     * Return a first window on desktop.
     * @return window on desktop.
     */
    public WebFormWindow getFirstWindow() {
        // Returns the first window on the desktop in insertion order, or null when there is none.
        // Other element types are skipped.
        if (desktop != null && desktop.size() > 0) {
            Iterator it = desktop.iterator();
            while (it.hasNext()) {
                WebFormElement element = (WebFormElement) it.next();
                if (element.isWebFormWindow()) {
                    return (WebFormWindow) element;
                }
            }
        }
        return null;
    }

    public String getBorderFrame() {
        HtmlDocumentNode doc = new HtmlDocumentNode();
        HtmlHeadNode head = doc.createHead();
        WebFormUtils.createHeader(head, null);
        HtmlBodyNode body = doc.createBody();
        body.setBackgroundColor("#FFFFFF");
        body.setTextColor("#000000");
        return doc.toString();
    }

    /** Appends a script-node to the head-node. */
    private void appendNavigationScriptNode(HtmlHeadNode head, boolean httpsProtocol) {
        // Writes the emptyUrl variable, which is the frame/empty URL over HTTPS and an empty
        // string otherwise, followed by the browser caption script from WebFormUtils.
        HtmlScriptNode script = new HtmlScriptNode("JavaScript");
        StringBuilder buffer = new StringBuilder();
        String emptyUrl = "";
        if (httpsProtocol) {
            emptyUrl = session.buildUrl(webletName, "frame/empty");
        }
        buffer.append("      var emptyUrl = \"").append(emptyUrl).append("\";\n");
        buffer.append(WebFormUtils.getBrowserCaptionTitleScript(session, true));
        script.addScriptCode(buffer.toString());
        head.appendChild(script);
    }

    /**
     * Same emptyUrl rule as the navigation script, plus timeoutButton, focusId and the keyboard
     * function when each is set. focusId uses the same whitespace test as hasActiveElement.
     */
    private void appendScriptNode(HtmlHeadNode head, boolean httpsProtocol) {
        HtmlScriptNode script = new HtmlScriptNode("JavaScript");
        StringBuilder buffer = new StringBuilder();
        String emptyUrl = "";
        if (httpsProtocol) {
            emptyUrl = session.buildUrl(webletName, "frame/empty");
        }
        buffer.append("      var emptyUrl = \"").append(emptyUrl).append("\";\n");
        if (submitTimeoutButton != null) {
            buffer.append("      var timeoutButton = \"").append(submitTimeoutButton).append("\";\n");
        }
        if (activeElementId != null && activeElementId.trim().length() > 0) {
            buffer.append("      var focusId  = \"").append(activeElementId).append("\";\n");
        }
        if (keyboardActions != null) {
            buffer.append(getKeyboardActions());
        }
        script.addScriptCode(buffer.toString());
        head.appendChild(script);
    }

    /**
     * Returns the slot after the current tab. The result is null when there are no tabs, when no
     * tab is selected, or when the current tab is slot 7.
     */
    public HtmlAnchorNode getNextTabulator() {
        if (tabulator != null) {
            if (currentTab >= 0) {
                int tab = currentTab + 1;
                if (tab < tabulator.length) {
                    return (HtmlAnchorNode) tabulator[tab];
                }
            }
        }
        return null;
    }

    /**
     * Creates a tab node.
     * @return table creared table node.
     */
    private HtmlTableNode getTabulatorNode() {
        // The outer table has one cell holding the tab strip table, and then the description table
        // appended to that same cell.
        HtmlTableNode table;
        { // outer table
            table = new HtmlTableNode();
            table.setBackgroundColor("#FFFFFF");
            table.setBorder(0);
            table.setCellSpacing(0);
            table.setCellPadding(0);
            table.setWidthInPercent(100);
        } {
            // Inner table
            HtmlTableNode innerTable = new HtmlTableNode();
            HtmlTableDataNode tabData = table.createRow().createData(innerTable);
            innerTable.setBackgroundColor("#FFFFFF");
            innerTable.setBorder(0);
            innerTable.setCellSpacing(0);
            innerTable.setCellPadding(0);
            innerTable.setWidthInPercent(100);

            HtmlTableRowNode innerRow = innerTable.createRow();
            // innerRow holds the 27-pixel tab images and labels. bottomLineRow holds one line cell
            // per tab, spanning that tab's three cells.
            innerRow.setHeight(27);
            HtmlTableRowNode bottomLineRow = innerTable.createRow();
            { // tab description table
                HtmlTableNode descTable = new HtmlTableNode(0, 0, 0, null);
                descTable.setWidthInPercent(100);
                tabData.appendChild(descTable);
                HtmlTableRowNode descRow = descTable.createRow();
                descRow.setHeight(25);
                HtmlTableDataNode data = descRow.createData();
                data.setClass("tabulatorDescription");
                data.setAttribute("background", WebFormUtils.getImageURL("image.dialog_bg_middle"));
                data.setWidth(5);
                data.appendChild(new MlText("\uF777&nbsp;"));

                // currentTab is within 0..7 here because setCurrentTab clamps it, and -1 means no
                // tab is highlighted.
                if (currentTab != -1 && tabulator[currentTab] instanceof HtmlNode) {
                    ((HtmlNode) tabulator[currentTab]).setClass("ioWebFormTabHigh");
                }

                // Empty slots are skipped, so the tabs close up and slot numbers can differ from
                // visible positions. Each tab adds a left border image, the label cell and a right
                // border image.
                for (int ptr = 0; ptr < tabulator.length; ptr++) {
                    boolean hasHref = false;
                    if (tabulator[ptr] != null) {
                        boolean active = (ptr == currentTab);
                        { // --- tab tab-entry
                            HtmlTableDataNode entry = new HtmlTableDataNode();

                            entry.setNoClosingIndent(true);
                            Object obj = tabulator[ptr];
                            // HtmlNode entries, such as anchors, are added directly. Anything else
                            // is taken to be HtmlText and wrapped in NOBR.
                            if (obj instanceof HtmlNode) {
                                ((HtmlNode) obj).setClass("ioWebFormTabHigh");
                                entry.appendChild((HtmlNode) obj);
                                if (((HtmlNode) obj).hasAttribute("href")) {
                                    hasHref = true;
                                    ((HtmlNode) obj).setClass("ioWebFormTabHigh");
                                }
                            } else {
                                HtmlNode node1 = new HtmlNode("NOBR");
                                node1.appendChild((HtmlText) obj);
                                entry.appendChild(node1);
                            }
                            HtmlTableDataNode borderTd = innerRow.createData();
                            borderTd.setWidth("6px");
                            borderTd.setNoClosingIndent(true);
                            HtmlImageNode image = getTabulatorImageNode(active ? 0 : 2);
                            image.setNoOpeningIndent(true);
                            borderTd.appendChild(image);

                            HtmlTableDataNode bottomLineData = bottomLineRow.createData("");

                            if (active) {
                                bottomLineData.setClass("ioWebFormTabBottomLineActive");
                            } else {
                                bottomLineData.setClass("ioWebFormTabBottomLineInactive");
                            }

                            bottomLineData.setColSpan(3);
                            bottomLineData.setHAlign(1); // center

                            // The current tab is highlighted, link tabs get the active class, and
                            // plain text tabs the inactive class.
                            if (active) {
                                entry.setClass("ioWebFormTabHigh");
                            } else if (hasHref) {
                                entry.setClass("ioWebFormTabActive");
                            } else {
                                entry.setClass("ioWebFormTabInactive");
                            }
                            String text = getTabNodeText(tabulator[ptr]);

                            // The description cell shows currentTabDescription, or else the tab's
                            // own text. If both are null, the initial 5-pixel spacer cell receives
                            // the styling instead.
                            if (active) {
                                if (currentTabDescription != null) {
                                    data = descRow.createData(currentTabDescription);
                                } else if (text != null) {
                                    data = descRow.createData(text);
                                }

                                if (framesetType == WebFormConstants.FrameSetType.CMS) {
                                    data.setAttribute("style", " text-align: left; COLOR: #ffffff;");
                                } else {
                                    data.setClass("tabulatorDescription");
                                }
                                data.setAttribute("background", WebFormUtils.getImageURL(framesetType == WebFormConstants.FrameSetType.CMS ? "image.dialog_bg_middle"
                                        : "image.dialog_bg_middle"));
                            }
                            entry.setBackgroundImage(WebFormUtils.getImageURL("image." + (active ? "tab_active_center" : "tab_inactive_center")));
                            innerRow.appendChild(entry);

                            borderTd = innerRow.createData();
                            borderTd.setWidth("6px");
                            borderTd.setNoClosingIndent(true);
                            image = getTabulatorImageNode(active ? 1 : 3);
                            image.setNoOpeningIndent(true);
                            borderTd.appendChild(image);
                        }
                    }
                }
                { // --- tab additional fill entry
                    // A final stretching empty cell fills the strip to the full width, with an
                    // inactive bottom line under it.
                    HtmlTableDataNode entry = new HtmlTableDataNode();
                    entry.setClass("ioWebFormTabEmpty");
                    entry.setMaxWidth();

                    HtmlTableDataNode bottomLineData = bottomLineRow.createData("");
                    bottomLineData.setClass("ioWebFormTabBottomLineInactive");
                    bottomLineData.setHAlign(1); // center

                    innerRow.appendChild(entry);
                }
            }
        }

        return table;
    }

    /**
     * Creates a node in tabulator.
     * @param obj Node data.
     * @return text from node.
     */
    private String getTabNodeText(Object obj) {
        // Anchors give their redundant text, and HtmlText its string form. Any other entry gives
        // null.
        String text;
        if (obj instanceof HtmlAnchorNode) {
            text = ((HtmlAnchorNode) obj).getRedundantText();
        } else if (obj instanceof HtmlText) {
            text = ((HtmlText) obj).toString();
        } else {
            text = null;
        }
        return text;
    }

    /**
     * Modes 0 to 3 are the 6x27 left and right border images for active and inactive tabs; 4 and 5
     * are the centre backgrounds. Any other mode returns null.
     */
    private HtmlImageNode getTabulatorImageNode(int mode) {
        HtmlImageNode result = null;
        switch (mode) {
            case 0: // active left border image:
                result = WebFormUtils.getImageNode("image.tab_active_left_border", null, 6, 27);
                break;
            case 1: // active right border image:
                result = WebFormUtils.getImageNode("image.tab_active_right_border", null, 6, 27);
                break;
            case 2: // inactive left border image:
                result = WebFormUtils.getImageNode("image.tab_inactive_left_border", null, 6, 27);
                break;
            case 3: // inactive right border image:
                result = WebFormUtils.getImageNode("image.tab_inactive_right_border", null, 6, 27);
                break;
            case 4: // active background
                result = WebFormUtils.getImageNode("image.tab_active_center", null);
                break;
            case 5: // inactive background
                result = WebFormUtils.getImageNode("image.tab_inactive_center", null);
                break;
            default:
                break;
        }
        return result;
    }

    public String getStringForLog() {
        // Joins the form id, major title and weblet name, for example "F1-Edit/list", and prints
        // "null" for missing parts.
        return formID + '-' + majorTitle + '/' + webletName;
    }

    public String getFormID() {
        return formID;
    }

    /**
     * Get all input fields form Form.
     *
     * @return all input fields form Form.
     */
    public Map<String, String> getInputFields() {
        // Each desktop element receives the map built so far, null at the start, plus a buffer
        // seeded with noTrim that it may extend. The buffer is written back to noTrim. The result
        // is null when no element adds a field.
        StringBuilder buffer = null;
        if (noTrim != null) {
            buffer = new StringBuilder(noTrim);
        }

        Map<String, String> inputFields = null;
        if (desktop != null) {
            Iterator<WebFormElement> iter = desktop.iterator();
            while (iter.hasNext()) {
                inputFields = iter.next().getInputFields(inputFields, buffer);
            }
        }
        if (buffer != null) {
            // Spezialbehandeln noTrim
            noTrim = buffer.toString();
        }
        return inputFields;
    }

    /**
     * Get input fields with name.
     *
     * @param subName input field's name.
     * @return matching input fields.
     */
    public Set<String> getInputFieldsWithName(String subName) {
        // Accumulates names matching subName across the desktop elements. Each call receives the
        // set so far; the result is null when nothing matches.
        Set<String> set = null;
        if (desktop != null) {
            Iterator<WebFormElement> iter = desktop.iterator();
            while (iter.hasNext()) {
                set = iter.next().getInputFieldsWithName(set, subName);
            }
        }
        return set;
    }

    /**
     * Returns a first form input field name.
     * @return first input field name .
     */
    public String getFirstTextInputFieldName() {
        // Asks each desktop element in order and returns the first non-null name. setActiveElement
        // relies on this to choose the default focus.
        String firstTextInputFieldName = null;

        if (desktop != null) {
            Iterator iter = desktop.iterator();
            while (iter.hasNext()) {
                WebFormElement element = (WebFormElement) iter.next();
                firstTextInputFieldName = element.getFirstTextInputFieldName();
                if (firstTextInputFieldName != null) {
                    return firstTextInputFieldName;
                }
            }
        }
        return null;
    }

    /**
     * Sets/changes an (key, value) entry for displaying additional information if necessary.
     *
     * @param key   key.
     * @param value value.
     */
    public void addObjectInfo(String key, String value) {
        // Pairs with a null key or value are ignored. An existing key has its value replaced in
        // place, so order is kept: [A, 1] with (A, 2) becomes [A, 2], and then (B, 3) gives [A, 2,
        // B, 3].
        if (key != null && value != null) {
            boolean toAdd = true;
            if (objectInfo != null) {
                int size = objectInfo.size();
                for (int i = 0; i < size; i++) {
                    // Only even indexes are compared, so a value that happens to equal the key is
                    // never mistaken for a key.
                    if (i % 2 == 0 && key.equals(objectInfo.get(i))) {
                        toAdd = false;
                        objectInfo.set(i + 1, value);
                        break;
                    }
                }
            } else {
                objectInfo = new ArrayList<>();
            }
            if (toAdd) {
                objectInfo.add(key);
                objectInfo.add(value);
            }
        }
    }

    /**
     * Deletes the (key, value) entry.
     *
     * @param key key.
     */
    public void clearObjectInfo(String key) {
        if (key != null && objectInfo != null) {
            int size = objectInfo.size();
            for (int i = 0; i < size; i++) {
                if ((i % 2 == 0) && key.equals(objectInfo.get(i))) {
                    // Removing index i twice drops the key and then the value that has shifted
                    // into its place. Removing the last pair leaves an empty list, not null, so
                    // hasObjectInfo stays true.
                    objectInfo.remove(i);
                    objectInfo.remove(i);
                    return;
                }
            }
        } else {
            return;
        }
    }

    /**
     * clears entire table
     */
    public void clearObjectInfo() {
        objectInfo = null;
    }

    /**
     * Checks if objectInfo not null.
     *
     * @return true if exists.
     */
    public boolean hasObjectInfo() {
        // True for an existing list even when it is empty; only clearObjectInfo() or
        // setObjectInfo(null) make it false.
        return (objectInfo != null);
    }

    /**
     * Set a value to objectInfo property.
     *
     * @param aObjectInfo List of objectInfo.
     */
    public void setObjectInfo(List<String> aObjectInfo) {
        objectInfo = aObjectInfo;
    }

    /**
     * get all values from objectInfo property.
     *
     * @return objectInfo or null.
     */
    public List<String> getObjectInfo() {
        return objectInfo;
    }

    public void setFramesetType(FrameSetType aType) {
        framesetType = aType;
    }

    public FrameSetType getFramesetType() {
        return framesetType;
    }

    /**
     * True after setReloadFrameSet. getControlUrl then loads an empty or blank control page
     * instead of taking the session's pending URL.
     */
    public boolean isReloadFrameSet() {
        return mustReloadFrameSet;
    }

    public void updateFrameset(FrameSetType aType) {
        // Only a different type triggers a reload, and the flags follow the type the form has now.
        // The new type is not stored here; setFramesetType does that.
        if (!framesetType.equals(aType)) {
            setReloadFrameSet();
        }
    }

    /**
     * Raises the frameset flag, then sets the per-frame flags to match the frames the current
     * layout has. MAIN_2 and OTSC_2 leave the actions flag unchanged, START and other unlisted
     * types change no flag, and the status flag is never touched.
     */
    public void setReloadFrameSet() {
        mustReloadFrameSet = true;

        switch (framesetType) {
            case MAIN:
            case MAIN_2:
                mustReloadNavigation = true;
                mustReloadSection = true;
                mustReloadDesktop = true;
                if (framesetType != FrameSetType.MAIN_2) {
                    mustReloadActions = true;
                }
                break;
            case LOGIN:
                mustReloadNavigation = false;
                mustReloadSection = false;
                mustReloadDesktop = true;
                mustReloadActions = false;
                break;
            case POPUP:
            case CMS_POPUP:
            case DYNAMENT:
                mustReloadNavigation = true;
                mustReloadSection = true;
                mustReloadDesktop = true;
                mustReloadActions = false;
                break;
            case CMS:
                mustReloadNavigation = false;
                mustReloadSection = false;
                mustReloadDesktop = true;
                mustReloadActions = true;
                break;
            case REDDOT:
            case REDDOT_DEBUG:
                mustReloadNavigation = false;
                mustReloadSection = true;
                mustReloadDesktop = true;
                mustReloadActions = false;
                break;
            case OTSC:
            case OTSC_2:
                mustReloadNavigation = true;
                mustReloadSection = false;
                mustReloadDesktop = true;
                if (framesetType != FrameSetType.OTSC_2) {
                    mustReloadActions = true;
                }
                break;
            default:
                break;
        }
    }

    /**
     * The script sets top.location, so the whole window, not just one frame, loads the
     * change/frameset action of the current weblet.
     */
    public String getChangedFrameSet() {
        HtmlDocumentNode doc = new HtmlDocumentNode();
        HtmlHeadNode head = doc.createHead();
        doc.createBody();
        head = WebFormUtils.createHeader(head, null);

        HtmlScriptNode script = new HtmlScriptNode("JavaScript");

        script.addScriptCode("top.location.href=\"" + session.buildUrl(webletName, "change/frameset") + "\";");

        head.appendChild(script);

        return doc.toString();
    }

    /**
     * True only for a non-empty login other than "anonymous". The session's user data and user
     * must be present once a session is set.
     */
    public boolean isUserLogon() {
        if (session != null) {
            String login = session.getSessionUserData().getUser().getLogin();
            if (login != null && login.length() > 0) {
                if (!"anonymous".equals(login)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void setClearMethodName(String methodName) {
        clearMethodName = methodName;
    }

    public String getClearMethodName() {
        return clearMethodName;
    }

    /**
     * Links the editor script from /fckeditor/fckeditor.js, then sets window.onload to replace the
     * textarea whose id is textAreaId with a 400-pixel-high editor.
     */
    private void setEditorScript(HtmlHeadNode head) {
        { // Add reference to script
            HtmlNode styleNode = new HtmlNode("SCRIPT");
            styleNode.setAttribute("type", "text/javascript");
            styleNode.setAttribute("src", "/fckeditor/fckeditor.js");
            head.appendChild(styleNode);
        } { // Add code for real work
            HtmlScriptNode script = new HtmlScriptNode("JavaScript");
            script.setAttribute("type", "text/javascript");

            StringBuilder buffer = new StringBuilder();
            buffer.append("    window.onload = function()\n");
            buffer.append("    {\n");
            buffer.append("      var oFCKeditor = new FCKeditor( '").append(textAreaId).append("' );\n");
            buffer.append("      oFCKeditor.DisplayErrors = true;\n");
            buffer.append("      oFCKeditor.Height = 400;\n");
            buffer.append("      oFCKeditor.ReplaceTextarea();\n");
            buffer.append("    }\n");

            script.addScriptCode(buffer.toString());
            head.appendChild(script);
        }

    }

    /**
     * A non-null id makes getDesktopFrame add the editor scripts for that textarea.
     */
    public void setTextAreaNameForFCK(String aTextAreaId) {
        textAreaId = aTextAreaId;
    }

    /**
     * Appends contents of onLoadList to JavaScript onLoad attribute
     *
     * @param body HTML page body
     */
    private void setOnLoadAttribute(HtmlBodyNode body) {
        // Example: focus "name", onLoad list ["init()"] and a timeout button with 3000 give
        // "setFocus();init();setTimeout( 'timeOut()', 3000 );". With none of these set, no
        // attribute is written.
        StringBuilder buffer = new StringBuilder();

        if (activeElementId != null && activeElementId.trim().length() > 0) {
            buffer.append("setFocus()");
            buffer.append(";");
        }

        if (onLoadList != null) {
            Iterator iter = onLoadList.iterator();
            while (iter.hasNext()) {
                buffer.append((String) iter.next());
                buffer.append(";");
            }
        }

        if (submitTimeoutButton != null) {
            buffer.append("setTimeout( 'timeOut()', ");
            buffer.append(timeout);
            buffer.append(" );");
        }

        if (buffer.length() > 0) {
            body.setOnLoad(buffer.toString());
        }
    }

    /**
     * Gets a title of form.
     * @return title of form.
     */
    public String getMajorTitle() {
        return majorTitle;
    }

    /**
     * Gets an Html code of WebFormelement.
     *
     * @param aSession Web components
     * @param element HtmlElement that is to transform to Html.
     * @param webletName Weblet name
     * @return HTML source of element.
     */
    public static String getHtmlString(WebletSession aSession, WebFormElement element, String webletName) {
        // Same page as the five-argument form, but without a form wrapper, because webletAction is
        // null.
        return getHtmlString(aSession, element, webletName, null, null);
    }

    /**
     * Gets an Html code of WebFormelement.
     *
     * @param aSession Web components
     * @param element HtmlElement that is to transform to Html.
     * @param webletName Weblet name
     * @param webletAction Weblet action
     * @param target Element target
     * @return HTML source of element.
     */
    public static String getHtmlString(WebletSession aSession, WebFormElement element, String webletName, String webletAction, String target) {
        // Renders one element as a standalone page with a tooltip DIV. webletName is also passed
        // to createHeader as its info argument, and a null session is allowed only when
        // webletAction is null.
        HtmlDocumentNode doc = new HtmlDocumentNode();
        HtmlHeadNode head = doc.createHead();
        head = WebFormUtils.createHeader(head, webletName);
        WebFormUtils.setStyleSheetBlob(head, "naviiframestyle.css");
        if (aSession != null && aSession.getValue("visitor-formid") != null) {
            WebFormUtils.setScriptBlob(head, "testformscript.js");
        } else {
            WebFormUtils.setScriptBlob(head, "iframescript.js");
        }

        HtmlBodyNode body = new HtmlBodyNode(-1, null);
        body.setBackgroundColor("#E6E6E6");

        doc.appendChild(body);
        {
            // add tooltip div
            HtmlNode node1 = new HtmlNode("DIV");
            node1.setId("tooltip");
            node1.setClass("tooltip");
            body.appendChild(node1);
        }
        // With an action, the element goes into a post form with the default button=btExec field,
        // aimed at target or else the control frame. Without one, the element goes straight into
        // the body.
        if (webletAction != null) {
            HtmlFormNode form = new HtmlFormNode();
            body.appendChild(form);
            form.setMethod("post");
            form.setName("ioForm");
            form.setAction(aSession.buildUrl(webletName, webletAction));

            if (target != null) {
                form.setTarget(target);
            } else {
                form.setTarget("ioWebFormControl");
            }

            { // Set button, table..
                form.appendChild(element.getHtmlNode());
                form.appendChild(new WebFormHiddenField("button", "btExec").getHtmlNode());

            }
        } else {
            { // Set button, table..
                body.appendChild(element.getHtmlNode());
            }
        }
        return doc.toString();
    }

    /**
     * Values of zero or less keep the defaults: a 200-pixel preview row and a 50%/50% split.
     */
    public void setReddotDebugSize(int aReddotDebugHeight, int aReddotDebugWidth) {
        reddotDebugHeight = aReddotDebugHeight;
        reddotDebugWidth = aReddotDebugWidth;
    }

    /**
     * Writes the locked flag, the lock time in milliseconds and the message from resource key
     * "pmtRepeatLock" as page variables. The session must be set.
     */
    private void appendLockedParameter(HtmlHeadNode head) {
        CisResourceBundle rsrc = session.getResourceBundle();
        HtmlScriptNode script = new HtmlScriptNode("JavaScript");
        StringBuilder buffer = new StringBuilder();
        buffer.append("var locked = false;\n");
        buffer.append("var lockedTime = ").append(getLockedTime()).append(";\n");
        buffer.append("var lockedMessage = '").append(rsrc.get("pmtRepeatLock")).append("';\n");
        script.addScriptCode(buffer.toString());
        head.appendChild(script);
    }

    /**
     * The property is read in seconds and converted to milliseconds, so "45" gives 45000. A
     * missing or non-numeric value throws inside the try, is logged, and leaves the 30000 default.
     */
    private String getLockedTime() {
        String lockedTimeStr = SysProp.getProperty("reddot.gui.repeatlock");
        int lockedTime = 30000;
        try {
            lockedTime = Integer.parseInt(lockedTimeStr);
            lockedTime *= 1000;
        } catch (Exception ex) {
            logLogger.log("", ex);
        }
        return Integer.toString(lockedTime);
    }

    /**
     * FrameSet for CMS.
     *
     * @param webletInfo weblet info
     * @param webletName weblet name
     * @param httpsProtocol HTTPS protocol
     * @param isPopup if this is Popup then <b>true</b>
     *
     * @return HTML source of frameset.
     */
    public String getFrameset_cms(String webletInfo, String webletName, boolean httpsProtocol, boolean isPopup) {
        // Outer columns "*, 0" hold the middle frameset and the hidden control frame. The middle
        // rows are desktop * plus buttons 45, and the popup variant has no buttons frame, hence
        // "*, 0".
        HtmlDocumentNode doc = new HtmlDocumentNode();

        HtmlHeadNode head = doc.createHead();
        head.createTitle("OpenText Delivery Server");
        head = WebFormUtils.createHeader(head, webletInfo);
        appendLockedParameter(head);
        HtmlFramesetNode outerFrameset = doc.createFrameset();

        HtmlFramesetNode mainFrameset = outerFrameset.createFrameset(); { // create middle frameset
            // Created on the outer frameset after the middle frameset, so the control frame is the
            // second, zero-width column.
            HtmlFrameNode controlFrame = outerFrameset.createFrame(getControlUrl(webletName, httpsProtocol));
            String url = "";
            if (desktopAnchor != null) {
                url = session.buildUrl(webletName, "frame/desktop#" + desktopAnchor);
            } else {
                url = session.buildUrl(webletName, "frame/desktop");
            }
            HtmlFrameNode desktopFrame = mainFrameset.createFrame(url);
            HtmlFrameNode buttonsFrame = null;
            if (!isPopup) {
                buttonsFrame = mainFrameset.createFrame(session.buildUrl(webletName, "frame/buttons"));
            }

            outerFrameset.setCols("*, 0");

            outerFrameset.setBorder(BORDER_SIZE);
            outerFrameset.setFrameSpacing(BORDER_SIZE);
            outerFrameset.setFrameBorder(false);

            mainFrameset.setRows(isPopup ? "*, 0" : "*, 45");
            mainFrameset.setBorder(BORDER_SIZE);
            mainFrameset.setFrameSpacing(BORDER_SIZE);
            mainFrameset.setFrameBorder(false);

            if (!isPopup) {
                buttonsFrame.setName("ioWebFormButtons");
                buttonsFrame.setBorder(BORDER_SIZE);
                buttonsFrame.setFrameBorder(false);
                buttonsFrame.setNoResize();
                buttonsFrame.setMarginHeight(0);
                buttonsFrame.setMarginWidth(0);
                buttonsFrame.setScrolling(false);
            }
            desktopFrame.setName("ioWebFormDesktop");
            desktopFrame.setBorder(BORDER_SIZE);
            desktopFrame.setFrameBorder(false);
            desktopFrame.setNoResize();
            desktopFrame.setMarginHeight(0);
            desktopFrame.setMarginWidth(0);
            controlFrame.setName("ioWebFormControl");
            controlFrame.setBorder(BORDER_SIZE);
            controlFrame.setFrameBorder(false);
            controlFrame.setNoResize();
            controlFrame.setScrolling(false);
        }

        return doc.toString();

    }

    /**
     * Direct flag setters for callers that need to force or suppress the next navigation or
     * section reload in getControlFrame.
     */
    public void mustReloadNavigation(boolean value) {
        mustReloadNavigation = value;
    }

    public void mustReloadSection(boolean value) {
        mustReloadSection = value;
    }

    /**
     * The form posts to the "section" action of "xwm" in the control frame. The login and CMS
     * popup layouts get only an empty body in class topPop.
     */
    public String getSectionFrame(WebletSession aSession, WebletRequestImpl req, String webletInfo) throws Exception {
        WebletSession adminSession = getSession(aSession);
        HtmlDocumentNode doc = new HtmlDocumentNode();
        HtmlHeadNode head = doc.createHead();
        head = WebFormUtils.createHeader(head, webletInfo);

        WebFormUtils.setStyleSheetBlob(head, "section.css");
        WebFormUtils.setScriptBlob(head, "section.js");
        HtmlBodyNode body = new HtmlBodyNode(-1, null);

        doc.appendChild(body);
        HtmlFormNode form = new HtmlFormNode();
        body.appendChild(form);
        form.setMethod("post");
        form.setName("ioForm");
        form.setAction(adminSession.buildUrl("xwm", "section"));
        form.setTarget("ioWebFormControl");

        if (framesetType != FrameSetType.LOGIN && framesetType != FrameSetType.CMS_POPUP) {
            body.setClass("top");

            // The "xwm" weblet from WebletCache is cast to the nested WebmasterMenuWeblet
            // interface, and it supplies the section table.
            WebmasterMenuWeblet weblet = (WebmasterMenuWeblet) WebletCache.getWeblet("xwm", true);
            HtmlNode table = weblet.getSectionTable(adminSession, req);

            form.appendChild(table);

            { // Set button, table...
                form.appendChild(new WebFormHiddenField("button", "btExec").getHtmlNode());
            }
        } else {
            body.setClass("topPop");
        }
        return doc.toString();
    }

    /**
     * The tooltip gets the help id appended while the "DEVE" license module is active at the
     * current time. The link opens the "online help" action with txHelpID in onlineHelpWindow.
     */
    private HtmlNode getOnlineHelpAction(WebletSession session) {

        CisResourceBundle rsrc = session.getResourceBundle();
        String helpTooltip = rsrc.get("btnHelp");
        if (ServerLicenses.getInstance().hasLicenseModule("DEVE", System.currentTimeMillis())) {
            helpTooltip += " " + helpID;
        }

        WebFormImageAnchor imageAnchor = new WebFormImageAnchor(session.buildUrl(webletName, "online help", new String[]{"txHelpID", helpID}),
                "help", helpTooltip, "onlineHelpWindow", rsrc.get("btnHelp"));

        // Border is turned off for the header strip. getOnlineHelp, used in the CMS buttons frame,
        // keeps the default.
        imageAnchor.setWithBorder(false);

        return (imageAnchor.getHtmlNode());
    }

    /**
     * Same link as getOnlineHelpAction, but built from the form's own session and with the
     * anchor's default border.
     */
    private HtmlNode getOnlineHelp() {
        CisResourceBundle rsrc = session.getResourceBundle();
        String helpTooltip = rsrc.get("btnHelp");
        if (ServerLicenses.getInstance().hasLicenseModule("DEVE", System.currentTimeMillis())) {
            helpTooltip += " " + helpID;
        }

        WebFormImageAnchor imageAnchor = new WebFormImageAnchor(session.buildUrl(webletName, "online help", new String[]{"txHelpID", helpID}),
                "help", helpTooltip, "onlineHelpWindow", rsrc.get("btnHelp"));
        return imageAnchor.getHtmlNode();
    }

    /**
     * With active navigation, logout is an image link to the "logoff" action of "iauth" via
     * remoteSubmit; otherwise it is a "logout" form button.
     */
    private HtmlNode getLogOutAction(WebletSession session) {
        HtmlNode result = null;

        CisResourceBundle rsrc = session.getResourceBundle();
        String logOutTooltip = rsrc.get("btnLogoff");

        MenuContext context = getMenuContext(session);

        if (context.isNavigationActive()) {
            WebFormImageAnchor imageAnchor = new WebFormImageAnchor(session.buildUrl("iauth", "logoff"), "logout", logOutTooltip, "remoteSubmit",
                    rsrc.get("btnLogoff"));
            imageAnchor.setWithBorder(false);
            result = imageAnchor.getHtmlNode();
        } else {
            WebFormAction button = new WebFormAction(session, "logout", null, rsrc.get("btnLogoff"), (String[][]) null, rsrc.get("btnLogoff"));
            button.setWithBorder(false);
            result = button.getHtmlNode();
        }
        return result;
    }

    /**
     * Same choice as the logout action: an image link to the "password" action of "xwm" when
     * navigation is active, otherwise a "settings" form button.
     */
    private HtmlNode getSettingAction(WebletSession session) {
        HtmlNode result = null;
        CisResourceBundle rsrc = session.getResourceBundle();
        MenuContext context = getMenuContext(session);
        if (context.isNavigationActive()) {
            WebFormImageAnchor imageAnchor = new WebFormImageAnchor(session.buildUrl("xwm", "password"), "settings", rsrc.get("lblSettings"),
                    "remoteSubmit", rsrc.get("lblSettings"));
            imageAnchor.setWithBorder(false);
            result = imageAnchor.getHtmlNode();
        } else {
            WebFormAction button = new WebFormAction(session, "settings", null, rsrc.get("lblSettings"), (String[][]) null, rsrc.get("lblSettings"));
            button.setWithBorder(false);
            result = button.getHtmlNode();
        }
        return result;
    }

    /**
     * A null aSession falls back to the form's session. The project comes from session value
     * "xmaps.project.id", then "pfs.xmaps.default.project".
     */
    public String getStatusFrame(WebletSession aSession, String webletInfo, boolean httpsProtocol) throws Exception {
        WebletSession adminSession = getSession(aSession);
        CisResourceBundle rsrc = adminSession.getResourceBundle();
        String project = (String) adminSession.getValue("xmaps.project.id");
        if (project == null) {
            project = (String) adminSession.getValue("pfs.xmaps.default.project");
        }
        MenuContext context = getMenuContext(adminSession);

        HtmlDocumentNode doc = new HtmlDocumentNode();
        HtmlHeadNode head = doc.createHead();
        head = WebFormUtils.createHeader(head, webletInfo);
        WebFormUtils.setStyleSheetBlob(head, "status.css");
        WebFormUtils.setScriptBlob(head, "status.js");
        HtmlBodyNode body = new HtmlBodyNode(-1, null);

        doc.appendChild(body);
        HtmlTableNode upperTable = new HtmlTableNode(0, 0, 0, null);
        upperTable.setHeight(1);
        upperTable.setWidthInPercent(100);
        HtmlTableRowNode upperRow = upperTable.createRow();
        upperRow.createData(new HtmlImageNode(WebFormUtils.getImageURL("image.pixel"), null));
        HtmlTableNode table = new HtmlTableNode(0, 0, 0, null);
        body.appendChild(table);
        table.setHeight(23);
        table.setWidthInPercent(100);
        table.setAttribute("color", "#000000");
        HtmlTableRowNode row = table.createRow();

        // Cells run, left to right: an optional developer-license note, the user, the project, the
        // breadcrumb, a stretching spacer, the separators and the preview button. Each text cell
        // except the breadcrumb's label is followed by a separator image.
        if (ServerLicenses.getInstance().hasLimitedDeveloperLicense()) {
            String isDeveloperLicense = rsrc.get("hflIsDeveloperLicense");
            setStatusInfo(row, isDeveloperLicense, null, "status_bg_middle");
            setStatusInfo(row, null, "status_button_separator", "status_bg_middle");
        }

        setStatusInfo(row, rsrc.get("lblUser") + ": " + adminSession.getSessionUserData().getUser().getLogin(), null, "status_bg_middle");
        setStatusInfo(row, null, "status_button_separator", "status_bg_middle");

        // With no override, the session project is shown when one exists. A non-empty override is
        // shown as given, and an empty override hides the entry.
        if (status_project == null) {
            if (project != null) {
                setStatusInfo(row, rsrc.get("lblProject") + ": " + project, null, "status_bg_middle");
                setStatusInfo(row, null, "status_button_separator", "status_bg_middle");
            }
        } else if (status_project.length() > 0) {
            setStatusInfo(row, status_project, null, "status_bg_middle");
            setStatusInfo(row, null, "status_button_separator", "status_bg_middle");
        }

        setBreadcrumbNavigation(row, rsrc);

        HtmlTableDataNode nodeData = setStatusInfo(row, null, "image.pixel", "status_bg_middle");
        nodeData.setMaxWidth();
        setStatusInfo(row, null, "status_separator", null);
        setStatusInfo(row, null, "status_bg_middle_view", null);

        String previewUrl = null;
        String buttonTitle = "";

        // Only in the "project" section: outside a preview the button starts one, and in a preview
        // under weblet "ireddot" it ends it with the Back label. Otherwise the URL stays null and
        // a plain image is shown.
        if ("project".equals(context.getSectionName())) {
            if ((context.isNavigationActive()) && !context.isPreview()) {
                previewUrl = adminSession.buildUrl("xwm", "preview");
                buttonTitle = rsrc.get("btnPreview");
            } else if (context.isPreview() && "ireddot".equals(webletName)) {
                previewUrl = adminSession.buildUrl("xwm", "end preview");
                buttonTitle = rsrc.get("btnBack");
            }
        }
        getStatusButton(adminSession, row, previewUrl, buttonTitle, "image.action.view_button_preview");
        return doc.toString();
    }

    /**
     * Text becomes a class ioWebFormStatusTab cell wrapped in NOBR; otherwise imgUrl is turned
     * into an image cell. background is optional.
     */
    private HtmlTableDataNode setStatusInfo(HtmlTableRowNode row, String text, String imgUrl, String background) {
        HtmlTableDataNode nodeData = null;
        if (text != null) {
            nodeData = row.createData((HtmlNode) new HtmlNode("NOBR").append(text));
            nodeData.setClass("ioWebFormStatusTab");
        } else {
            nodeData = row.createData(new HtmlImageNode(WebFormUtils.getImageURL(imgUrl), null));
        }

        if (background != null) {
            nodeData.setAttribute("background", WebFormUtils.getImageURL(background));
        }
        nodeData.setNoClosingIndent(true);
        nodeData.setNoOpeningIndent(true);
        return nodeData;
    }

    /**
     * Places the button node right-aligned and vertically centred, with 10 pixels of right
     * padding.
     */
    private HtmlTableDataNode getStatusButton(WebletSession session, HtmlTableRowNode row, String url, String title, String image) {
        HtmlNode node = getStatusButton(session, url, title, image);
        HtmlTableDataNode dataNode = row.createData(node);
        dataNode.setAttribute("background", WebFormUtils.getImageURL("status_bg_middle_view"));
        dataNode.setAttribute("style", "padding-right: 10px;");
        dataNode.setNoClosingIndent(true);
        dataNode.setNoOpeningIndent(true);
        dataNode.setVAlign(1); // center - middle
        dataNode.setHAlign(2); // right
        return (dataNode);
    }

    /**
     * With a URL, the result is an image link with id status_preview whose mouse-over and
     * mouse-out handlers both receive the same image path. Without one, it is a static image.
     */
    public static HtmlNode getStatusButton(WebletSession session, String url, String title, String image) {
        HtmlNode node = null;
        String imagePath = WebFormElement.getImagePath().toString();
        if (url != null) {
            WebFormImageAnchor anch = new WebFormImageAnchor(url, image, title);
            anch.setImageID("status_preview");
            node = anch.getHtmlNode();
            node.setAttribute("onmouseover", "btnMouseOver( 'status_preview','" + imagePath + image + "');");
            node.setAttribute("onmouseout", "btnMouseOut( 'status_preview','" + imagePath + image + "');");
        } else {
            WebFormImage image1 = new WebFormImage(imagePath + image, title);
            node = image1.getHtmlNode();
        }
        return (node);
    }

    /**
     * A non-null argument wins; otherwise the form's own session is used. Renderers use this to
     * accept an optional caller session.
     */
    private WebletSession getSession(WebletSession aSession) {
        WebletSession result = aSession;
        if (result == null) {
            result = session;
        }
        return result;
    }

    public void addToBreadcrumbNavigation(String aSubjectKey, String aObjName) {
        // A null subject key clears both fields, so objName is never kept without a key.
        if (aSubjectKey != null) {
            subjectKey = aSubjectKey;
            objName = aObjName;
        } else {
            subjectKey = null;
            objName = null;
        }
    }

    /**
     * oldWebForm.setOldBreadcrumb(this) copies the breadcrumb and status project of the form
     * stored in the session into this form. It must therefore run before the session's form is
     * replaced by this one.
     */
    public void setPreviewBreadcrumb(WebletSession aSession) {
        WebForm oldWebForm = aSession.getIdeaSessionData().getWebForm();
        if (oldWebForm != null) {
            oldWebForm.setOldBreadcrumb(this);
        }
    }

    private void setOldBreadcrumb(WebForm webForm) {
        webForm.addToBreadcrumbNavigation(subjectKey, objName);
        webForm.setStatusProject(status_project);
    }

    /**
     * The label comes from the resource bundle under subjectKey, and "[]" stands in for an empty
     * name. A " | " cell follows.
     */
    private void setBreadcrumbNavigation(HtmlTableRowNode row, CisResourceBundle rsrc) {
        if (subjectKey != null) {
            String displayName = "[]";
            if (!BasicStringTool.isEmptyString(objName)) {
                displayName = objName;

            }
            setStatusInfo(row, rsrc.get(subjectKey) + ": " + displayName, null, "status_bg_middle");
            setStatusInfo(row, " | ", null, "status_bg_middle");
        }
    }

    public void setStatusProject(String val) {
        status_project = val;
    }

    /**
     * Returns the menu context stored under "cis.menu.mainmenu". When there is none,
     * WebmasterMenuUtils.forceMenuContext supplies one.
     */
    public MenuContext getMenuContext(WebletSession session) {
        MenuContext context = (MenuContext) session.getValue("cis.menu.mainmenu");
        if (context == null) {
            context = WebmasterMenuUtils.forceMenuContext(session);
        }
        return context;
    }

    /**
     * Flags only the navigation and desktop frames, and clears the frameset flag so that
     * getControlUrl takes the session URL again.
     */
    public void reloadMedia() {
        mustReloadNavigation = true;
        mustReloadSection = false;
        mustReloadDesktop = true;
        mustReloadStatus = false;
        mustReloadActions = false;
        mustReloadFrameSet = false;
    }

    /**
     * Frameset of type OTSC
     * @param webletInfo Weblet info
     * @param webletName Weblet name
     * @param httpsProtocol HTTPS protocol
     * @return HTML source of the OTSC frameset
     */
    public String getFrameset_otsc(String webletInfo, String webletName, boolean httpsProtocol) {
        // No header, section or status frames. The columns "250, 18, *, 0" are navigation,
        // separator, work area and the hidden control frame, and OTSC_2 has no buttons frame.
        HtmlDocumentNode doc = new HtmlDocumentNode();

        HtmlHeadNode head = doc.createHead();
        boolean withButtons = true;
        if (framesetType == FrameSetType.OTSC_2) {
            withButtons = false;
        }
        head.createTitle("OpenText Delivery Server");
        head = WebFormUtils.createHeader(head, webletInfo);
        appendLockedParameter(head);

        HtmlFramesetNode mainFrameset = doc.createFrameset();

        HtmlFrameNode navigationFrame = mainFrameset.createFrame(session.buildUrl(webletName, "frame/navigation"));
        HtmlFrameNode separatorFrame = mainFrameset.createFrame(session.buildUrl(webletName, "frame/separator"));
        HtmlFramesetNode workFrameset = mainFrameset.createFrameset(); { // create work frameset
            HtmlFrameNode controlFrame = mainFrameset.createFrame(getControlUrl(webletName, httpsProtocol));
            HtmlFrameNode desktopFrame = workFrameset.createFrame(session.buildUrl(webletName, "frame/desktop"));
            HtmlFrameNode buttonsFrame = null;
            if (withButtons) {
                buttonsFrame = workFrameset.createFrame(session.buildUrl(webletName, "frame/buttons"));
            }

            // -------------------------------------------------------------------------
            // main frame-set
            // -------------------------------------------------------------------------

            mainFrameset.setCols("250, 18, *, 0");
            mainFrameset.setBorder(BORDER_SIZE);
            mainFrameset.setFrameSpacing(BORDER_SIZE);
            mainFrameset.setFrameBorder(false);

            workFrameset.setRows(withButtons ? "*, 45" : "*, 0");
            workFrameset.setBorder(BORDER_SIZE);
            workFrameset.setFrameSpacing(BORDER_SIZE);
            workFrameset.setFrameBorder(false);

            navigationFrame.setName("ioWebFormNavigation");
            navigationFrame.setBorder(BORDER_SIZE);
            navigationFrame.setFrameBorder(false);
            navigationFrame.setNoResize();
            navigationFrame.setMarginHeight(0);
            navigationFrame.setMarginWidth(0);
            navigationFrame.setScrolling("auto");

            separatorFrame.setName("ioWebFormSeparator");
            separatorFrame.setBorder(BORDER_SIZE);
            separatorFrame.setFrameBorder(false);
            separatorFrame.setNoResize();
            separatorFrame.setMarginHeight(0);
            separatorFrame.setMarginWidth(0);

            if (buttonsFrame != null) {
                buttonsFrame.setName("ioWebFormButtons");
                buttonsFrame.setBorder(BORDER_SIZE);
                buttonsFrame.setFrameBorder(false);
                buttonsFrame.setNoResize();
                buttonsFrame.setMarginHeight(0);
                buttonsFrame.setMarginWidth(0);
                buttonsFrame.setScrolling(false);
            }
            desktopFrame.setName("ioWebFormDesktop");
            desktopFrame.setBorder(BORDER_SIZE);
            desktopFrame.setFrameBorder(false);
            desktopFrame.setNoResize();
            desktopFrame.setMarginHeight(0);
            desktopFrame.setMarginWidth(0);
            controlFrame.setName("ioWebFormControl");
            controlFrame.setBorder(BORDER_SIZE);
            controlFrame.setFrameBorder(false);
            controlFrame.setNoResize();
            controlFrame.setScrolling(false);
        }
        return doc.toString();
    }

    /**
     * Pairs with a null name or value are ignored. A repeated name replaces the earlier value,
     * because the entries sit in a map.
     */
    public void setBodyAttribute(String attrName, String attrValue) {
        if (attrName != null && attrValue != null) {
            if (bodyAttr == null) {
                bodyAttr = new HashMap<String, String>();
            }
            bodyAttr.put(attrName, attrValue);
        }
    }

    /**
     * getDesktopFrame appends this node after the linked scripts and before the editor script.
     */
    public void setScriptNode(HtmlNode node) {
        scriptNode = node;
    }

    /**
     * Interface description of WebmasterMenu weblet.
     */
    public interface WebmasterMenuWeblet extends WebletInterface {

        /**
         * getSectionFrame calls this on the weblet registered as "xwm" and places the returned
         * table inside the section form.
         */
        HtmlNode getSectionTable(WebletSession session, WebletRequestImpl req) throws Exception;
    }

}
