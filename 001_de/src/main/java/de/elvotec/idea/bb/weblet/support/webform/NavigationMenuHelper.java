/*
 * Renders the navigation menu of a weblet session as a tree of HTML table rows built from menu
 * attributes. getNavigationTable reads the menu context and anchor, flips the expanded state of
 * any clicked folder, then writes a root row, the item rows and a closing spacer into a ten-column
 * grid wrapped in a full-size outer table. showMenuItems filters each level for licence and role
 * access, builds call and navigation URLs per item and recurses into expanded children. The
 * expanded flags and the stored anchor live in the session's MenuContext, so the tree keeps its
 * shape across requests. A shared list of indent images grows by one per open level and shrinks
 * after each subtree.
 */
package de.elvotec.idea.bb.weblet.support.webform;

import com.weldero.deliveryserver.configuration.api.RegistryUtils;
import com.weldero.deliveryserver.socialmedia.SCMediaMenuContext;
import com.weldero.deliveryserver.socialmedia.SocialMediaVersionUtils;

import de.elvotec.api.web.io.WebletRequest;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.idea.bb.attr.Attributes;
import de.elvotec.dbaccess.idea.bb.rights.roles.Roles;
import de.elvotec.idea.bb.client.WebletCache;
import de.elvotec.idea.bb.client.WebletSessionUtils;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.server.ServerInfo;
import de.elvotec.idea.bb.weblet.support.MenuContext;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.StringTool;
import de.elvotec.idea.util.i18n.CisResourceBundle;
import de.elvotec.liveserver.logging.BasicLoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.mlsupport.ml.html.HtmlNode;
import de.elvotec.util.discovery.SingletonEnum;
import de.elvotec.xmaps.weblet.weblets.WebmasterMenuUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@RevisionInfo(
        revision = "$Revision: 1.5 $",
        name = "$Name: 11.0.0.329_201201102318 $"
)
public class NavigationMenuHelper implements WebFormConstants {

    private static Logger logger = LoggerFactory.getLogger(BasicLoggerConstants.LOG);
    /**
     * Number of columns in the grid. initTable lays out this many cells, and the last cell of each
     * row spans whatever is left, so all rows line up.
     */
    private static int colSpanMax = 10;

    // parameters to store used for navigation restoring
    public static String PARAM_ANCHOR = "param.menu.anchor";
    /**
     * Request parameters written by buildWebletURL so the called weblet and action, with the
     * anchor path, can be read back when the navigation is restored.
     */
    public static String PARAM_WEBLET = "param.menu.weblet";
    public static String PARAM_ACTION = "param.menu.action";

    //After this deep position display anchor at weblet url
    private static int DEEP_POS_MAX = 15;

    private NavigationMenuHelper() {
    }

    /**
     * Builds the whole tree for one request. The click is toggled before any row is written, so
     * the rows already show the new expanded state.
     */
    public static HtmlNode getNavigationTable(WebletSession session, WebletRequest req) {

        // The context comes from the session, so expansion flags and the stored anchor survive
        // between requests.
        MenuContext context = WebmasterMenuUtils.forceMenuContext(session);
        String webletAlias = context.getWebletAlias();

        String menuAnchor = getMenuAnchor(req, context);

        CisResourceBundle rsrc = session.getResourceBundle();

        String clickedOnPath = null;

        // Out table creation
        WebFormTable outTable = new WebFormTable();
        outTable.setCssClass("ioWebFormNavigationOutTable");
        outTable.setWidthInPercent(100);
        outTable.setHeightInPercent(100);
        outTable.setCellSpacing(0);
        outTable.setCellPadding(0);

        WebFormTable table = new WebFormTable();
        table.setCssClass("ioWebFormNavigationTable");
        initTable(table);

        // get the menu attribute
        Attribute menuAttr = context.getMenuAttribute();
        // A context without its own menu attribute falls back to the registry entry
        // cis.menu.<section name>.
        if (menuAttr == null) {
            menuAttr = getMenuAttribute(context.getSectionName());
        }

        // look if something is clicked
        clickedOnPath = req.getParameter("txMenu");
        // txMenu carries the path of the folder whose knot was clicked; each click flips that path
        // between expanded and collapsed.
        toggleDisplayChildrenStatus(context, clickedOnPath);

        setRootRow(menuAttr, table, rsrc);

        // Rendering starts at the unit child of the menu attribute with an empty indent list, a
        // running item count of zero and media mode off.
        showMenuItems(session, table, context, BAO.Attribute().getAttributeByNameNoEx(menuAttr,
                "unit"),
                new ArrayList<String>(), menuAnchor, 0, false, webletAlias);

        setSpaceRow(table);

        // The finished inner table becomes the single cell of the outer table.
        outTable.createAndAppendCell(table, "ioWebFormNavigationCell");

        return outTable.getHtmlNode();
    }

    /**
     * An anchor in the request wins and is saved into the context, so later requests without it
     * keep highlighting the same item; otherwise the saved anchor, possibly null, is returned.
     */
    public static String getMenuAnchor(WebletRequest req, MenuContext context) {
        String anchor = req.getParameter(PARAM_ANCHOR);
        if (anchor == null) {
            anchor = context.getMenuAnchor();
        } else
            context.setMenuAnchor(anchor);

        return anchor;
    }

    private static void initTable(WebFormTable table) {
        table.setCellPadding(0);
        table.setCellSpacing(0);

        // Nine plain cells plus one closing cell form a first row of exactly colSpanMax columns,
        // which fixes the grid for every later row.
        for (int i = 0; i < colSpanMax - 1; i++)
            table.createAndAppendCell("", "ioWebFormMenuItemEmpty");

        table.createAndAppendCell("", "ioWebFormMenuItemEmptyLast");
        table.appendRow();
    }

    /**
     * Social media is active when the registry section cis.menu names a known social media
     * version.
     */
    public static boolean isSocialMediaActive() {
        return SocialMediaVersionUtils.getSocialMediaVersion() != null;
    }

    /**
     * Looks up the key cis.menu.<sectionName> among the registry attributes; for example, section
     * admin gives cis.menu.admin.
     */
    public static Attribute getMenuAttribute(String sectionName) {
        Attributes configAttributes = RegistryUtils.getAttributes();
        return BAO.Attributes().getAttributeByNameNoEx(configAttributes, "cis.menu." + sectionName);
    }

    /**
     * A missing or non-positive flag becomes yes and a positive one becomes no. A null or empty
     * path leaves the map untouched and returns false; otherwise the new flag is returned.
     */
    private static boolean toggleDisplayChildrenStatus(MenuContext context, String clickedOnPath) {

        boolean status = false;

        if (clickedOnPath != null && clickedOnPath.length() > 0) {
            Map<String, String> displayChildrenStatus = context.getDisplayChildrenStatus();
            status = !getDisplayChildrenStatus(displayChildrenStatus, clickedOnPath);
            setDisplayChildrenStatus(displayChildrenStatus, clickedOnPath, status);
        }

        return status;
    }

    /**
     * A path with no entry counts as collapsed.
     */
    private static boolean getDisplayChildrenStatus(Map displayChildrenStatus, String clickedOnPath) {
        String display = (String) displayChildrenStatus.get(clickedOnPath);
        return BasicStringTool.isPositive(display);
    }

    public static void setDisplayChildrenStatus(Map<String, String> displayChildrenStatus, String clickedOnPath,
                                                boolean status) {
        // Flags are stored as the strings yes and no, which is the form read back through
        // isPositive here and in showMenuItems.
        displayChildrenStatus.put(clickedOnPath, status ? "yes" : "no");
    }

    private static void setRootRow(Attribute menuAttr, WebFormTable table, CisResourceBundle rsrc) {
        String image = BAO.Attribute().getChildValueNoEx(menuAttr, "icon");
        String title = BAO.Attribute().getChildValueNoEx(menuAttr, "title");

        // A missing icon or title falls back to a default server image and the literal unknown; a
        // title that is present is a resource key translated through the bundle.
        if (BasicStringTool.isEmptyString(image)) {
            image = "image.server_small";
        }
        if (BasicStringTool.isEmptyString(title)) {
            title = "unknown";
        } else
            title = rsrc.get(title, rsrc);

        String serverAlias = ((ServerInfo) Startup.getDiscoverSingleton().get(SingletonEnum.SERVERINFO)).getServerAlias();

        // If hdrServer translates to Server and the alias is srv1, the {serveralias} placeholder
        // becomes " (Server: srv1)"; with no alias set it is removed.
        title = StringTool.replace(title, "{serveralias}",
                serverAlias == null ? "" : " (" + rsrc.get("hdrServer") + ": " + serverAlias + ")");

        // Root row: a 9x25 spacer, a 16x16 icon and the title spanning colSpanMax - 2 = 8 columns,
        // ten in all.
        table.createAndAppendCell(new WebFormSpace((String) null, 9, 25, "ioWebFormMenuItem"));
        WebFormTableCell imgCell =
                new WebFormTableCell(new WebFormImage(image, null, 16, 16, true), "ioWebFormMenuItem");
        imgCell.setNoClosingIndent(true);
        table.appendCell(imgCell);
        WebFormTableCell cell2 = new WebFormTableCell("\uf777&nbsp;" + title, "ioWebFormMenuItem");
        cell2.setColSpan(colSpanMax - 2);
        table.appendCell(cell2);

        table.appendRow();
    }

    private static void setSpaceRow(WebFormTable table) {
        // A spacer spanning all colSpanMax columns closes the tree.
        WebFormTableCell cell = new WebFormTableCell(new WebFormSpace((String) null, 1, 10, "ioWebFormMenuItem"), "ioWebFormMenuItem");
        cell.setColSpan(colSpanMax);
        cell.setNoClosingIndent(true);
        table.appendCell(cell);
        table.appendRow();
    }

    /**
     * Writes one row per visible child of menuAttr and recurses into expanded ones. deepPos is
     * incremented for every item written, including items in subtrees, and the updated value is
     * returned so siblings continue the count; it is a running item count rather than a nesting
     * level. imageList holds one indent image per enclosing level and is back to its starting size
     * on return.
     */
    private static int showMenuItems(WebletSession session, WebFormTable table, MenuContext context,
                                     Attribute menuAttr, List<String> imageList, String menuAnchor, int deepPos,
                                     boolean isMediaMenu, String webletAlias) {

        CisResourceBundle rsrc = session.getResourceBundle();

        // Null when menuAttr is null or has no visible children, in which case no row is written.
        Iterator iter = getMenuIterator(session, menuAttr);

        if (iter != null) {
            String naviUrl;
            String callUrl;

            // Looked up once per call and reused for every item's {serveralias} replacement.
            String serverAlias = ((ServerInfo) Startup.getDiscoverSingleton().get(SingletonEnum.SERVERINFO)).getServerAlias();

            String displaystring;

            while (iter.hasNext()) {

                Attribute currentMenu = (Attribute) iter.next();

                try {

                    // Non-null only when the item's media child matches the media type currently
                    // held in the session.
                    Attribute mediaAttr = getMediaAttribute(session, currentMenu);

                    String path = BAO.Attribute().getPath(currentMenu);

                    String displayname = BAO.Attribute().get(currentMenu);

                    displaystring = rsrc.get(displayname, rsrc);

                    displaystring = StringTool.replace(displaystring, "{serveralias}", serverAlias == null ? ""
                            : " (" + rsrc.get("hdrServer") + ": " + serverAlias + ")");

                    // create url to call weblet or to go on navigation level
                    String itemIcon;
                    Attribute iconAttr = BAO.Attribute().getAttributeByNameNoEx(currentMenu, "icon");
                    if (iconAttr != null) {
                        // An icon child whose value is the text null suppresses the icon cell; a
                        // missing icon child uses the default content-management icon.
                        itemIcon = BAO.Attribute().get(iconAttr);
                        if ("null".equals(itemIcon))
                            itemIcon = null;
                    } else
                        itemIcon = "xmaps.content.management";

                    String weblet;
                    Attribute webletAttr = BAO.Attribute().getAttributeByNameNoEx(currentMenu, "weblet");
                    if (webletAttr != null) {
                        weblet = BAO.Attribute().get(webletAttr);
                    } else
                        weblet = "";

                    //if there is child branches
                    boolean hasChilds;
                    // Counted before the URLs are built, so the item itself is included. With
                    // DEEP_POS_MAX at 15, the sixteenth item written in this request gets #path
                    // appended to its navigation URL.
                    deepPos++;
                    callUrl = null;
                    naviUrl = null;

                    // An item with a weblet gets a call URL and, only if it has real sub-entries,
                    // a navigation URL. An item without a weblet is a pure folder that only
                    // navigates and is always treated as having children.
                    if (weblet.length() > 0) {

                        hasChilds = hasMenuChilds(currentMenu, mediaAttr == null);

                        String action;
                        Attribute actionAttr = BAO.Attribute().getAttributeByNameNoEx(currentMenu, "action");
                        if (actionAttr != null) {
                            action = BAO.Attribute().get(actionAttr);
                        } else
                            action = "";

                        // Inside a media subtree the link goes to a media action instead of a
                        // weblet call.
                        if (isMediaMenu)
                            callUrl = getMediaUrl(session, currentMenu, webletAlias);
                        else
                            callUrl = buildWebletURL(session, weblet, action, path, webletAlias);

                        if (hasChilds) {
                            // The navigation URL toggles this path through txMenu and makes it the
                            // anchor; the time parameter gives each generated URL a distinct
                            // value.
                            naviUrl = WebletSessionUtils.buildUrl(session, (webletAlias != null ? webletAlias : "xwm"), "navigation", new String[][]{

                                    {"txMenu", path}, {PARAM_ANCHOR, path},
                                    {"time", String.valueOf(System.currentTimeMillis())}

                            });

                            if (deepPos > DEEP_POS_MAX)
                                naviUrl += "#" + path;
                        }

                    } else {
                        naviUrl = WebletSessionUtils.buildUrl(session, (webletAlias != null ? webletAlias : "xwm"), "navigation", new String[][]{

                                {"txMenu", path}, {PARAM_ANCHOR, path},
                                {"time", String.valueOf(System.currentTimeMillis())}

                        });

                        if (deepPos > DEEP_POS_MAX)
                            naviUrl += "#" + path;
                        hasChilds = true;
                    }

                    // Every row starts with a desktop anchor cell named by the path, which the
                    // #path fragment points to.
                    WebFormDesktopAnchor desktopAnchor = new WebFormDesktopAnchor(path);
                    table.createAndAppendCell(desktopAnchor);

                    boolean clicked = false;

                    // when the branch has childs but is not the last in path
                    if (hasChilds) {
                        // When the context holds a flags map, the stored flag decides whether to
                        // expand; otherwise the item's displayChildren attribute supplies the
                        // starting state.
                        Map displayChilds = context.getDisplayChildrenStatus();
                        if (displayChilds != null) {
                            if (BasicStringTool.isPositive(displayChilds.get(path)))
                                clicked = true;
                        } else {
                            Attribute actionAttr =
                                    BAO.Attribute().getAttributeByNameNoEx(currentMenu, "displayChildren");
                            if (actionAttr != null && BasicStringTool.isPositive(BAO.Attribute().get(actionAttr))) {
                                clicked = true;
                                setDisplayChildrenStatus(context.getDisplayChildrenStatus(), path, true);
                            }
                        }
                    }

                    // Whether a sibling follows decides between the middle and last variants, both
                    // for this knot and for the indent of its subtree.
                    boolean hasNext = iter.hasNext();

                    String knotIcon = getImage(hasChilds, hasNext, clicked);

                    createMenuRow(context, table, callUrl, naviUrl, itemIcon, knotIcon, imageList, displaystring,
                            path, isMediaMenu);

                    // Before descending, the indent list gains a line image if siblings follow or
                    // a blank shim if not, so the child rows draw the parent's connector; that
                    // entry is removed again after the subtree.
                    if (clicked) {
                        updateImageList(imageList, hasNext);

                        // For a matched media entry, the subtree is read from the media attribute
                        // and rendered in media mode.
                        if (mediaAttr != null)
                            currentMenu = mediaAttr;

                        deepPos = showMenuItems(session, table, context, currentMenu, imageList, menuAnchor, deepPos,
                                (mediaAttr != null), webletAlias);				// if is media weblet we need incase of change up one step in menu
                        // update the image list
                        int size = imageList.size();
                        if (size > 0)
                            imageList.remove(size - 1);
                    }
                } catch (Exception ex) {
                    // An item that throws is logged and the loop moves on to the next sibling.
                    logger.log("", ex);
                }
            }
        }

        return deepPos;
    }

    /**
     * Row layout: the desktop anchor cell added by the caller, one cell per indent image, the
     * knot, an optional item icon and the text cell. With two indent images and an icon this gives
     * 1 + 2 + 1 + 1 + (10 - 2 - 3 = 5) = 10 columns.
     */
    private static void createMenuRow(MenuContext context, WebFormTable table, String callUrl, String naviUrl,
                                      String itemIcon, String knotIcon, List imageList, String displaystring,
                                      String path, boolean isMediaMenu) {

        // A pure folder has no call URL, so outside media mode its text links to the navigation
        // URL. In media mode a null call URL is kept, and the text is then shown disabled.
        WebFormElement element = null;

        // In Media Case we have no weblet for handling, so we have to
        // point to the media editor
        if (callUrl == null && !isMediaMenu)
            callUrl = naviUrl;

        WebFormTableCell imgCell;

        // set the image relationship
        Iterator iter = imageList.iterator();
        while (iter.hasNext()) {
            String image = (String) iter.next();
            imgCell = new WebFormTableCell(new WebFormImage(image, null, 19, 28, true),
                    "ioWebFormMenuItem");
            imgCell.setNoClosingIndent(true);
            table.appendCell(imgCell);

        }

        WebFormImageAnchor imageAnchor = null;
        WebFormTableCell knotCell = null;

        // The knot is clickable only while navigation is active and the item has a navigation URL;
        // otherwise it is a plain image.
        if (context.isNavigationActive() && naviUrl != null) {
            imageAnchor = new WebFormImageAnchor(naviUrl, knotIcon, null, 19, 28, null, null);
            imageAnchor.setTargetControl("ioWebFormNavigation");
            imageAnchor.setNoLocked();
            knotCell = new WebFormTableCell(imageAnchor, "ioWebFormMenuItem");
        } else {
            knotCell = new WebFormTableCell(new WebFormImage(knotIcon, null, 19, 28, true),
                    "ioWebFormMenuItem");
        }

        knotCell.setNoClosingIndent(true);
        table.appendCell(knotCell);

        WebFormTableCell itemCell = null;

        if (itemIcon != null) {

            if (context.isNavigationActive()) {
                imageAnchor = new WebFormImageAnchor(callUrl, ("image." + itemIcon), null, 20, 16, null, null);
                imageAnchor.setNoLocked();
                imageAnchor.setTargetControl("ioWebFormNavigation");
                itemCell = new WebFormTableCell(imageAnchor, "ioWebFormMenuItem");
            } else {
                itemCell = new WebFormTableCell(new WebFormImage("image." + itemIcon, null, 20, 16, true),
                        "ioWebFormMenuItem");
            }

            itemCell.setNoClosingIndent(true);
            table.appendCell(itemCell);
        }

        // setup the active cell
        String css = "ioWebFormMenuItem";

        // given menu via postback
        if (path.equals(context.getMenuAnchor()))
            css = "ioWebFormMenuItemSelect";

        // set via get parameter or url handler (menu direct access)
        if (path.equals(context.getActiveItem()))
            css = "ioWebFormMenuItemActive";

        // The stored anchor gives the select style, and the active item, tested second, overrides
        // it when both match. Media links get an empty target control while other links open in
        // the navigation control; with navigation inactive the text is always shown disabled.
        if (context.isNavigationActive()) {
            WebFormAnchor anch = null;
            if (isMediaMenu) {
                if (callUrl != null) {
                    anch = new WebFormAnchor(callUrl, displaystring);
                    anch.setTargetControl("");
                } else
                    element = WebFormUtils.getDisableText(displaystring, null, null);
            } else {
                anch = new WebFormAnchor(callUrl, displaystring);
                anch.setTargetControl("ioWebFormNavigation");
            }

            if (anch != null) {
                anch.setNoLocked();
                element = anch;
            }

        } else {
            element = WebFormUtils.getDisableText(displaystring, null, null);
        }

        WebFormTable itemTable = new WebFormTable();
        itemTable.setCellPadding(0);
        itemTable.setCellSpacing(0);
        itemTable.createAndAppendCell(new WebFormSpace(3, null));
        itemTable.createAndAppendCell(element, css).setNoBreak();
        WebFormTableCell cell2 = new WebFormTableCell(itemTable, "ioWebFormMenuItem");

        // The span shrinks by one per indent image and by three for the anchor, knot and icon
        // cells, so the row fills the grid.
        cell2.setColSpan(colSpanMax - imageList.size() - 3);
        cell2.setNoClosingIndent(true);
        cell2.setNoBreak();
        table.appendCell(cell2);

        table.appendRow();
    }

    /**
     * Keeps only children that have children of their own, contain a licensed weblet somewhere
     * below and pass the role check; returns null when none remain. If filtering throws, the error
     * is logged and the list as filtered so far is used.
     */
    private static Iterator getMenuIterator(WebletSession session, Attribute menuAttr) {

        Iterator<Attribute> menuIter = null;

        if (menuAttr != null) {
            List<Attribute> list = BAO.Attribute().collectChilds(menuAttr, null, false);
            if (list != null) {
                try {
                    Iterator<Attribute> iter = list.iterator();
                    if (iter != null) {
                        while (iter.hasNext()) {
                            Attribute currentMenu = iter.next();

                            if (currentMenu.childsIsEmpty()) {
                                iter.remove();
                            } else if (isLicensed(currentMenu)) {

                                if (!checkMenuPermission(session, currentMenu))
                                    iter.remove();
                            } else {
                                iter.remove();
                            }
                        }
                    }
                } catch (Exception ex) {
                    logger.log("", ex);
                }
            }
            if (list != null && !list.isEmpty()) {
                menuIter = list.iterator();
            }
        }

        return menuIter;

    }

    /**
     * The media attribute's value must equal the type in the session's media menu context. A
     * mismatch or missing context yields null, and the entry is then rendered as an ordinary item.
     */
    private static Attribute getMediaAttribute(WebletSession session, Attribute currentMenu) {
        Attribute mediaAttr;
        //check if we display a media attribute
        mediaAttr = BAO.Attribute().getAttributeByNameNoEx(currentMenu, "media");
        if (mediaAttr != null) {
            String attrType = BAO.Attribute().get(mediaAttr);
            String type = null;
            SCMediaMenuContext context = (SCMediaMenuContext) session.getValue("xscmedia.media_menu_context");
            if (context != null) {
                type = context.getType();
            }
            if (type == null || !type.equals(attrType)) {
                mediaAttr = null;
            }
        }
        return mediaAttr;
    }

    /**
     * Children named icon, weblet, action and roles configure the item itself and do not count as
     * sub-entries. When the flag is true, a media child is ignored as well; the caller passes true
     * when no matching media attribute was found.
     */
    private static boolean hasMenuChilds(Attribute currentMenu, boolean isMedia) {
        boolean hasChilds = false;
        if (!currentMenu.childsIsEmpty()) {
            Iterator<Attribute> iter = currentMenu.childsIterator();
            while (iter.hasNext()) {
                Attribute child = iter.next();
                // If you add weblets need to check here too...
                String childName = child.getName();
                if (!childName.equals("icon") && !childName.equals("weblet")
                        && !childName.equals("action") && !childName.equals("roles")) {
                    if (!isMedia) {
                        hasChilds = true;
                        break;
                    } else {
                        if (!childName.equals("media")) {
                            hasChilds = true;
                            break;
                        }
                    }
                }
            }
        }
        return hasChilds;
    }

    /**
     * For action_edit, a missing edit URL yields null, which is shown as disabled text, and a
     * user-type context links straight to the xscmedia action. Every other case builds a reload
     * media command carrying the action and the entry's name.
     */
    private static String getMediaUrl(WebletSession session, Attribute currentMenu, String webletAlias) {

        if ("action_edit".equals(currentMenu.getName())) {
            SCMediaMenuContext context = (SCMediaMenuContext) session.getValue("xscmedia.media_menu_context");

            if (context.getEditUrl() == null)
                return null;

            if ("user".equals(context.getType()))
                return WebletSessionUtils.buildUrl(session, "xscmedia", BAO.Attribute().getChildValueNoEx(
                        currentMenu, "action"));
        }

        return WebletSessionUtils.buildUrl(session, (webletAlias != null ? webletAlias : "xscmedia"), "reload media", new String[][]{

                {"action", BAO.Attribute().getChildValueNoEx(currentMenu, "action")},
                {"action_name", currentMenu.getName()}

        });
    }

    private static String buildWebletURL(WebletSession session, String weblet, String action, String anchor, String webletAlias) {

        // The anchor slot receives the item path, so the entry can be highlighted when the menu is
        // drawn again.
        String[][] parameters = {{

                PARAM_WEBLET, weblet},
                {PARAM_ACTION, action},
                {PARAM_ANCHOR, anchor}
        };

        return WebletSessionUtils.buildUrl(session, (webletAlias != null ? webletAlias : "xwm"), "call weblet", parameters);
    }

    /**
     * Opened or closed knots are used for items with children, depending on expansion, and plain
     * connectors for leaves, each in a middle or last variant. For example, an expanded folder
     * with no sibling after it gets imageOpenedLast.
     */
    private static String getImage(boolean hasChilds, boolean isNext, boolean clicked) {
        String image;

        //If there are Childs
        if (hasChilds) {

            if (clicked) {
                if (isNext)
                    image = "imageOpenedMiddle";
                else
                    image = "imageOpenedLast";
            } else {
                if (isNext)
                    image = "imageClosedMiddle";
                else
                    image = "imageClosedLast";
            }

        } else {
            if (isNext)
                image = "imageLineMiddleRight";

            else
                image = "imageLineLast";

        }

        return image;

    }

    private static void updateImageList(List<String> imageList, boolean isNext) {
        if (isNext)
            imageList.add("imageLineMiddle");
        else
            imageList.add("shim");
    }

    /**
     * A node named weblet is licensed when WebletCache knows that weblet; any other node is
     * licensed when at least one descendant is. A branch with no weblet node below it is therefore
     * never licensed.
     */
    private static boolean isLicensed(Attribute attr) {
        if ("weblet".equals(attr.getName())) {
            if (WebletCache.getWeblet(BAO.Attribute().get(attr), false) == null)
                return false;
            else
                return true;
        }

        Iterator iter = BAO.Attribute().getChildIterator(attr);
        if (iter != null) {
            while (iter.hasNext()) {
                if (isLicensed((Attribute) iter.next()))
                    return true;
            }
        }

        return false;
    }

    /**
     * Only the first roles child is examined, and access is granted when there is none. A
     * non-empty roles value is one role the user must hold. An empty value with no children grants
     * access; otherwise access is granted if any child role is empty or held by the user. Any
     * exception denies access.
     */
    public static boolean checkMenuPermission(WebletSession session, Attribute attr) {
        String value = null;
        // -1 means no roles child was seen, 0 locked and 1 allowed; only 0 denies access.
        int rolesOK = -1;

        //	check if there are Roles

        Iterator iter = BAO.Attribute().getChildIterator(attr);
        if (iter != null) {
            while (iter.hasNext()) {
                Attribute userAttribute = (Attribute) iter.next();

                try {

                    String name = userAttribute.getName();

                    if (rolesOK != -1) {
                        continue;			//skip
                    }

                    if (name.equals("roles")) {
                        rolesOK = 0;				//default: locked
                        value = BAO.Attribute().get(userAttribute);

                        if (BasicStringTool.isEmptyString(value)) {
                            //	check there are child roles

                            Iterator iter1 = BAO.Attribute().getChildIterator(userAttribute);
                            if (iter1 == null || !iter1.hasNext()) {
                                //	no childs
                                rolesOK = 1;		//allow access
                                break;		//end
                            }

                            while (iter1.hasNext()) {
                                Attribute assertRole = (Attribute) iter1.next();
                                value = BAO.Attribute().get(assertRole);

                                // An empty child role grants access but the loop goes on; later
                                // roles can only confirm that.
                                if (BasicStringTool.isEmptyString(value)) {
                                    rolesOK = 1;
                                    continue;
                                }

                                if (checkRole(session, value)) {
                                    rolesOK = 1;
                                    break;		//end
                                }
                            }

                        } else {

                            if (checkRole(session, value))
                                rolesOK = 1;

                        }

                        break;					//end of role definitions
                    }
                } catch (Exception ex) {
                    logger.log("", ex);
                    return false;
                }

            }
        }

        if (rolesOK == 0) {
            //locked menu
            return false;
        }

        return true;
    }

    private static boolean checkRole(WebletSession session, String role) {
        // Roles are read from the user held in the session's user data.
        Roles r = session.getSessionUserData().getUser().getRoles();
        if (BAO.Roles().containValidRole(r, role)) {
            return true;
        }
        return false;
    }

}
