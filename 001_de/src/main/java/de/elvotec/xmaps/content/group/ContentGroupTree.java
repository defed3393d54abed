/*
 * Renders the edit and attribute forms of a content group and offers helpers for walking the
 * content group tree. showEditTable reads the group's ContentGroupPropertiesHelper and a request
 * parameter map from the session and builds two panels. The group panel fills its event row
 * through getInheritedEventDeclarationNames, and the content panel fills its validity row through
 * formAppearance. The edit path dereferences the session attribute without a null check, so
 * something must store it first; showAttributeTable does this when it is absent. The static tree
 * helpers resolve dotted index paths, collect or toggle selected paths recursively into sets, and
 * list group identities depth-first.
 */
package de.elvotec.xmaps.content.group;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.xmaps.content.group.ContentGroup;
import de.elvotec.gui.controller.project.content.ContentGroupTreeView;
import de.elvotec.idea.bb.event.EventDeclarationHelper;
import de.elvotec.idea.bb.event.api.EventDeclaration;
import de.elvotec.idea.bb.weblet.support.DSWebletRequest;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.bb.weblet.support.webform.WebFormAction;
import de.elvotec.idea.bb.weblet.support.webform.WebFormCheckbox;
import de.elvotec.idea.bb.weblet.support.webform.WebFormConstants;
import de.elvotec.idea.bb.weblet.support.webform.WebFormElement;
import de.elvotec.idea.bb.weblet.support.webform.WebFormInput;
import de.elvotec.idea.bb.weblet.support.webform.WebFormPanel;
import de.elvotec.idea.bb.weblet.support.webform.WebFormSelect;
import de.elvotec.idea.bb.weblet.support.webform.WebFormSpace;
import de.elvotec.idea.bb.weblet.support.webform.WebFormTable;
import de.elvotec.idea.bb.weblet.support.webform.WebFormTextArea;
import de.elvotec.idea.bb.weblet.support.webform.WebFormWindow;
import de.elvotec.idea.util.StringTool;
import de.elvotec.idea.util.i18n.CisResourceBundle;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.xmaps.content.ContentConstants;
import de.elvotec.xmaps.content.ContentUtilities;
import de.elvotec.xmaps.project.ProjectPropertyUtils;
import de.elvotec.xmaps.project.SwapPathBean;

import java.text.DateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * provides functionality for the content group tree navigation item.
 *
 * @version $Revision: 68914 $, $Name: 16.0.0.687_201612052302 $
 */

@RevisionInfo(
        revision = "$Revision: 68914 $",
        name = "$Name: 16.0.0.687_201612052302 $"
)
public class ContentGroupTree implements ContentGroupConstants,
        ContentConstants, WebFormConstants {
    /**
     * logLogger only records the NullPointerException caught while loading parent event
     * declarations, and content_groupLogger only records getChild lookups.
     */
    private static Logger logLogger = LoggerFactory.getLogger(LoggerConstants.LOG);
    private static Logger content_groupLogger =
            LoggerFactory.getLogger(LoggerConstants.CONTENT_GROUP);

    /**
     * Build the group and content property panels
     *
     * @param session the context
     * @param req     the current request
     * @param window  the form window
     * @param rsrc    the resourcebundle
     * @param mode    the current edit mode
     */
    public static void showEditTable(WebletSession session, DSWebletRequest req,
                                     WebFormWindow window, CisResourceBundle rsrc, int mode) {
        // No null check here: both panels dereference groupAtt, so
        // "session.contentgroup.attribute" must already hold a helper when this is called.
        ContentGroupPropertiesHelper groupAtt =
                (ContentGroupPropertiesHelper) session.getValue(
                        "session.contentgroup.attribute");
        // The map is handed unchanged to each panel's setMinMaxAction, with "group" or "content"
        // as the key that tells the two panels apart.
        Map<String, String[]> parameter = (Map<String, String[]>) session.getValue(
                "session.xmaps.group.request");

        // Group Property
        groupPropertyPanel(session, window, groupAtt, rsrc, mode, parameter);

        // Content Property
        contentPropertyPanel(session, window, groupAtt, rsrc, parameter);
    }

    /**
     * Builds rows of label, value and optional action button, closing each row with appendRow so
     * the next cells start a new line.
     */
    private static void groupPropertyPanel(WebletSession session,
                                           WebFormWindow window, ContentGroupPropertiesHelper groupAtt,
                                           CisResourceBundle rsrc, int mode, Map<String, String[]> parameter) {
        // style for field label
        final String css = "ioWebFormFieldLabel";

        // Group Property
        WebFormPanel panel = window.createPanel();
        panel.setTitle(rsrc.get("titGroupProperty"));
        panel.setMinMaxAction("btMinimize", "group", false, parameter);
        panel.setTooltipp(rsrc.get("bttPanelOn"), rsrc.get("bttPanelOff"));
        WebFormTable table = panel.createTable();

        table.createAndAppendCell(rsrc.get("lblGroup"), css);
        table.createAndAppendCell(new WebFormInput("txContentGroup", 25, 127,
                groupAtt.getName()));
        table.appendRow();

        // The alias row appears only when a project id is in the session and getProjectUniquess
        // returns false for it; without a project id the row is left out.
        String prjID = (String) session.getValue("xmaps.project.id");
        if (prjID != null && !ProjectPropertyUtils.getProjectUniquess(
                prjID)) {
            table.createAndAppendCell(rsrc.get("lblAlias"), css);
            // The alias is shown shortened through truncateWithDots with limit 50, while the field
            // itself takes the longer argument 1024.
            table.createAndAppendCell(
                    new WebFormInput("txGroupAlias", 25, 1024,
                            StringTool.truncateWithDots(groupAtt.getAlias(),
                                    50)));
            table.appendRow();
        }

        table.createAndAppendCell(rsrc.get("lblDescription"),
                "ioWebFormFieldLabelTop");
        table.createAndAppendCell(
                new WebFormTextArea("txDescription", 1, 48, 3, false,
                        groupAtt.getDescription()));
        table.appendRow();

        String swapPath;
        // Swap type 0 shows the localized lblLsRepository label; any other type is resolved to a
        // SwapPathBean and its path is shown.
        if (groupAtt.getSwapType() == 0) {
            swapPath = rsrc.get("lblLsRepository");
        } else {
            SwapPathBean swapPathBean =
                    ProjectPropertyUtils.getSwapPathBean(groupAtt.getSwapType());
            swapPath = swapPathBean.getPath();
        }

        table.createAndAppendCell(rsrc.get("lblSwapType"), css);
        table.createAndAppendCell(swapPath);
        // Like the security rule row below, this row has a third cell: a "select" action whose
        // button name identifies which value is to be chosen.
        table.createAndAppendCell(
                new WebFormAction(session, "select", "btSelectswappath",
                        rsrc.get("btnSelect"), (String[][]) null,
                        rsrc.get("butSelect")));
        table.appendRow();
        table.createAndAppendCell(rsrc.get("lblGroupParent"), css);
        table.createAndAppendCell(groupAtt.getParentPath());
        table.appendRow();
        table.createAndAppendCell(rsrc.get("hflDynaMentSecurityRule"), css);
        table.createAndAppendCell(groupAtt.getDynamentSecurityName());
        table.createAndAppendCell(
                new WebFormAction(session, "select", "btSelectdynament",
                        rsrc.get("btnSelect"), (String[][]) null, rsrc.get("butSelect")));
        table.appendRow();

        table.createAndAppendCell(rsrc.get("hflDontUseSecurityRule"), css);
        table.createAndAppendCell(new WebFormCheckbox("paramDontUseSecurityRule", "yes", groupAtt.getDontUseSecurityRule()));
        table.appendRow();

        // The value cell is either a select listing own and inherited event declaration names or
        // an empty space, and the action edits them under "edit_filtered.content".
        table.createAndAppendCell(rsrc.get("hflEventDefinitions"), css);
        table.createAndAppendCell(getInheritedEventDeclarationNames(session));
        table.createAndAppendCell(new WebFormAction(session,
                "edit_filtered.content", "btEvent", rsrc.get("btnEdit"), (String[][]) null, rsrc.get("btnEdit")));
        table.appendRow();
        // The checkbox shows the same flag that getInheritedEventDeclarationNames checks to decide
        // whether to fetch parent declarations at all.
        table.createAndAppendCell(rsrc.get("lblNotApplyInheritedEvents"), css);
        table.createAndAppendCell(new WebFormCheckbox("paramNotApplyInheritedEvents", "yes", groupAtt.getNotApplyInheritedEvents()));
        table.appendRow();
    }

    /**
     * Uses a four-column layout: label, value, unit or action, and a fourth column of "...Update"
     * checkboxes under the lblInherit header.
     */
    private static void contentPropertyPanel(WebletSession session,
                                             WebFormWindow window, ContentGroupPropertiesHelper groupAtt,
                                             CisResourceBundle rsrc, Map<String, String[]> parameter) {
        // style for field label
        final String css = "ioWebFormFieldLabel";

        WebFormPanel panel = window.createPanel();
        panel.setTitle(rsrc.get("titContentProperty"));
        panel.setMinMaxAction("btMinimize", "content", false, parameter);
        panel.setTooltipp(rsrc.get("bttPanelOn"), rsrc.get("bttPanelOff"));
        WebFormTable table = panel.createTable();

        // Three empty cells push the lblInherit header into the fourth column, above the inherit
        // checkboxes of the rows below.
        table.createAndAppendCell(new WebFormSpace(session), css);
        table.createAndAppendCell(new WebFormSpace(session), css);
        table.createAndAppendCell(new WebFormSpace(session), css);
        table.createAndAppendCell(rsrc.get("lblInherit"), css);
        table.appendRow();

        table.createAndAppendCell(rsrc.get("lblDefaultLeasingTime"), css);
        table.createAndAppendCell(
                new WebFormInput("txLeasing", 25, 25,
                        groupAtt.getLeasingTime()));
        table.createAndAppendCell(rsrc.get("strMinutes"));
        table.createAndAppendCell(
                new WebFormCheckbox("txLeasingUpdate", "yes",
                        groupAtt.getPassLeasingTime()));
        table.appendRow();

        // formAppearance appends only the label and validity text cells; the next two cells
        // complete the four-column row before appendRow.
        formAppearance(session, table, rsrc, groupAtt);

        table.createAndAppendCell(
                new WebFormAction(session, "options", "btAppearance",
                        rsrc.get("btnOptions")));
        table.createAndAppendCell(
                new WebFormCheckbox("txAppearanceUpdate", "yes",
                        groupAtt.getPassValidityPeriod()));
        table.appendRow();

        table.createAndAppendCell(rsrc.get("lblFullText"), css);
        table.createAndAppendCell(
                new WebFormCheckbox("paramFullText", "yes",
                        groupAtt.getFullText()));
        // The space fills the unit column so that the inherit checkbox stays in column four.
        table.createAndAppendCell(new WebFormSpace(session));
        table.createAndAppendCell(
                new WebFormCheckbox("txFulltextUpdate", "yes",
                        groupAtt.getPassFullText()));
        table.appendRow();

        table.createAndAppendCell(
                rsrc.get("lblPrepareConstraint4Search"),
                css);
        table.createAndAppendCell(new WebFormCheckbox(
                "paramPrepareConstraint4Search", "yes",
                groupAtt.getPrepareConstraint4Search()));
        table.createAndAppendCell(new WebFormSpace(session));
        table.createAndAppendCell(new WebFormCheckbox(
                "txPrepareConstraint4SearchUpdate", "yes",
                groupAtt.getPassPrepareConstraint4Search()));
        table.appendRow();

        table.createAndAppendCell(rsrc.get("lblArchiveDepth"), css);
        table.createAndAppendCell(
                new WebFormInput("txArchiveDepth", 25, 25,
                        groupAtt.getArchiveDepth()));
        table.createAndAppendCell(new WebFormSpace(session));
        table.createAndAppendCell(
                new WebFormCheckbox("txArchiveDepthUpdate", "yes",
                        groupAtt.getPassArchiveDepth()));
        table.appendRow();
    }

    /**
     * select the child of the given group
     *
     * @param groupTree the top group
     * @param itemKey   the search path
     * @return ContentGroupTreeView
     */
    public static ContentGroupTreeView getChild(
            ContentGroupTreeView groupTree, String itemKey) {
        // Each dot-separated token is a zero-based child index. For example, "2.0" gives the first
        // child of the root's third child. An empty key returns the root itself, and a null tree
        // or key returns null.
        ContentGroupTreeView group = null;

        if (groupTree != null && itemKey != null) {
            if (itemKey.length() == 0) {
                return groupTree;
            }

            content_groupLogger.info("ContentGroupTree.getChild: key={}", itemKey);

            // StringTokenizer drops empty tokens, so "1..2" is resolved the same as "1.2".
            StringTokenizer st = new StringTokenizer(itemKey, ".");

            try {
                String key = st.nextToken();
                // Only NumberFormatException is caught below. If the first token is not a number,
                // null is returned; if a later token is not a number, the group reached so far is
                // returned. For example, "1.x" returns child 1.
                group = groupTree.getChildren().get(Integer.parseInt(key));

                while (group != null && st.hasMoreTokens()) {
                    key = st.nextToken();
                    int idx = Integer.parseInt(key);
                    group = group.getChildren().get(idx);
                }
            } catch (NumberFormatException nfe) {
                content_groupLogger.trace("ContentGroupTree.getChild", nfe);
            }
        }
        return group;
    }

    /**
     * Select the path in the set (used for remember all selected path)
     *
     * @param child    the group at least selected
     * @param groups   the current group
     * @param groupSet the list of selection
     */
    public static void updateGroupSet(ContentGroupTreeView child,
                                      Set<String> groups, Set<String> groupSet) {
        // A depth-first walk that adds to groupSet every path in child's subtree that also occurs
        // in groups. With groups null nothing is added, but the walk still visits every node.
        String childPath = child.getPath();

        if (childPath != null && groups != null &&
                groups.contains(childPath)) {
            groupSet.add(childPath);
        }

        List<ContentGroupTreeView> list = child.getChildren();
        if ((list != null) && (list.size() > 0)) {
            Iterator<ContentGroupTreeView> iter = list.iterator();

            while (iter.hasNext()) {
                ContentGroupTreeView group = iter.next();
                updateGroupSet(group, groups, groupSet);
            }
        }
    }

    /**
     * select/deselect the path in the set (used for remember all selected path)
     *
     * @param groupTree the group at least selected
     * @param set       the list of selection
     * @param select    flag, add/remove group to/from list
     */
    public static void selectSubGroup(ContentGroupTreeView groupTree,
                                      Set<String> set, boolean select) {
        // Applies the same add or remove to this node's path and, recursively, to every
        // descendant, so a whole branch is selected or cleared together.
        if (select) {
            set.add(groupTree.getPath());
        } else {
            set.remove(groupTree.getPath());
        }

        List<ContentGroupTreeView> list = groupTree.getChildren();
        if ((list != null) && (list.size() > 0)) {
            for (ContentGroupTreeView group : list) {
                selectSubGroup(group, set, select);
            }
        }
    }

    /**
     * read the list of all content group
     *
     * @param grp  the root group
     * @param list the current branch
     */
    public static void getList(ContentGroup grp, List<String> list) {
        // Pre-order walk: each child's identity is added before its descendants. The root grp
        // itself is never added.
        Iterator<ContentGroup> grpIter = BAO.ContentGroup().childGroupIterator(grp);

        while (grpIter.hasNext()) {
            ContentGroup group = grpIter.next();
            list.add(BAO.ContentGroup().getIdentity(group));
            getList(group, list);
        }
    }

    private static String getFormTime(WebletSession session, long time) {
        // A new formatter is built on each call, with a short date and medium time in the
        // session's GUI locale.
        DateFormat formatDate = DateFormat.getDateTimeInstance(DateFormat.SHORT,
                DateFormat.MEDIUM, session.getGuiLocale());
        return formatDate.format(new Date(time));
    }

    /**
     * create attribute table
     *
     * @param session the context
     * @param req     the current request
     * @param table   the result table
     * @param rsrc    the resource bundle
     */
    public static void showAttributeTable(WebletSession session,
                                          DSWebletRequest req, WebFormTable table, CisResourceBundle rsrc) {
        // When no helper is stored yet, an empty one is created and put into the session, so later
        // reads of the same key find it.
        ContentGroupPropertiesHelper groupAtt =
                (ContentGroupPropertiesHelper) session.getValue(
                        "session.contentgroup.attribute");
        if (groupAtt == null) {
            groupAtt = new ContentGroupPropertiesHelper();
            session.putValue("session.contentgroup.attribute", groupAtt);
        }

        // style for field label
        final String css = "ioWebFormFieldLabel";

        // Cells are placed by explicit column and row, and row is incremented after the last cell
        // of each line. Rows 0 to 2 are filled here, leaving row at 3, so ContentUtilities starts
        // at row 5.
        int row = 0;
        table.createCell(rsrc.get("hflProperties"), css, 0, row);
        table.createCell(rsrc.get("lblInherit"), css, 3, row++);

        table.createCell(rsrc.get("lblLeasingTime"), css, 0, row);
        table.createCell(
                new WebFormInput("txLeasing", 25, 25,
                        groupAtt.getLeasingTime()), 1, row);
        table.createCell(rsrc.get("strMinutes"), 2, row);
        table.createCell(
                new WebFormCheckbox("txLeasingUpdate", "yes",
                        groupAtt.getPassLeasingTime()), "ioWebFormInput", 3,
                row++);

        table.createCell(rsrc.get("lblFullText"), css, 0, row);
        table.createCell(
                new WebFormCheckbox("paramFullText", "yes",
                        groupAtt.getFullText()), "ioWebFormInput", 1, row);
        table.createCell(
                new WebFormCheckbox("txFulltextUpdate", "yes",
                        groupAtt.getPassFullText()), "ioWebFormInput", 3,
                row++);

        ContentUtilities.showGroupAttribute(session, table, rsrc, row + 2);
    }

    /**
     * read the options and build the table entry
     *
     * @param session the context
     * @param table   the result table
     * @param rsrc    the resource bundle
     * @param groupAtt the ContentGroupPropertiesHelper
     */
    public static void formAppearance(WebletSession session,
                                      WebFormTable table, CisResourceBundle rsrc, ContentGroupPropertiesHelper groupAtt) {
        // The text reads start, the lblToLow label between the bold tag sequences shown, then end.
        // A missing start or end date appears as a run of underscores in place of a formatted
        // time.
        Date dateBegin = groupAtt.getValidFrom();
        Date dateEnd = groupAtt.getValidTo();

        table.createAndAppendCell(rsrc.get("lblValidity"), "ioWebFormFieldLabel");

        String appearance = "";
        if (dateBegin == null) {
            appearance += "___________   ";
        } else {
            appearance += "    " + getFormTime(session, dateBegin.getTime()) + "    ";
        }

        appearance += "\uf777<B\uf777>" + rsrc.get("lblToLow") + "\uf777<" + "/B" + "\uf777>";

        if (dateEnd == null) {
            appearance += "   ___________";
        } else {
            appearance += "    " + getFormTime(session, dateEnd.getTime()) + "    ";
        }

        table.createAndAppendCell(appearance);
    }

    /**
     * find the resource name of the given content type (used for display type
     * of content)
     *
     * @param contentTypeID the content type id
     * @return the image resource name
     */
    public static String getImageName(short contentTypeID) {
        // Only ids 0, 1, 2, 4 and 7 have their own image; every other id, including 3, 5 and 6,
        // falls back to "image.content".
        switch (contentTypeID) {
            case 0:
                return "image.xml_content";
            case 1:
                return "image.xsl_content";
            case 2:
                return "image.blob";
            case 4:
                return "image.script_content";
            case 7:
                return "image.html_content";
            default:
                return "image.content";
        }
    }

    /**
     * Build a list of the own and inherited event declaration names
     *
     * @param session the context
     * @return a select with the names, or a space if there are none
     */
    private static WebFormElement getInheritedEventDeclarationNames(WebletSession session) {
        // grpAttr is used without a null check, so the session attribute must be set before this
        // is called.
        ContentGroupPropertiesHelper grpAttr = (ContentGroupPropertiesHelper) session.getValue(
                "session.contentgroup.attribute");

        List<EventDeclaration.ListEntry> superDecls = new LinkedList<>();
        // Parent declarations are fetched only when inherited events are applied; otherwise, or if
        // the lookup throws a NullPointerException, superDecls stays empty. Inside this branch the
        // flag passed on is always false.
        if (!grpAttr.getNotApplyInheritedEvents()) {
            try {
                superDecls = EventDeclarationHelper.getSuperEventDeclarationsOfContentGroup(session, grpAttr.getParentPath(), grpAttr.getNotApplyInheritedEvents());
            } catch (NullPointerException ex) {
                logLogger.info("", ex);
            }
        }

        List<EventDeclaration> eventDeclarations =
                EventDeclarationHelper.getEventDeclarationListFromAttribute(
                        grpAttr.getEventDeclarations(), true);
        // The group's own declarations are parsed from the stored attribute and turned into list
        // entries with the group's name as their source.
        List<EventDeclaration.ListEntry> listEntries =
                EventDeclarationHelper.createEventDeclarationEntryList(
                        eventDeclarations, 4, grpAttr.getName());
        List<EventDeclaration.ListEntry> resultList =
                EventDeclarationHelper.getInheritedEventDeclarations(
                        superDecls, listEntries);
        // The inherited entries come first in resultList, followed by the group's own entries.
        resultList.addAll(listEntries);
        List<String> list =
                EventDeclarationHelper.getEventDeclarationNamesAsList(
                        session, resultList,
                        EventDeclarationHelper.CONTENT_EVENT_NAMES);
        if (list != null && !list.isEmpty()) {
            int size = list.size();
            // The select shows at most five rows at once. For example, 8 names give a visible size
            // of 5, and 3 names give 3.
            size = size > 5 ? 5 : size;
            WebFormSelect select = new WebFormSelect(session, "dummy", size,
                    true);
            for (Iterator<String> iter = list.iterator(); iter.hasNext(); ) {
                String value = iter.next();
                // Each option uses the declaration name as both its value and its label.
                select.addOption(value, value);
            }
            return select;
        }

        return new WebFormSpace(session);
    }
}
