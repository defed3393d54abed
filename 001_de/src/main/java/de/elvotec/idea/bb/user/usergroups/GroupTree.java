package de.elvotec.idea.bb.user.usergroups;

import com.weldero.deliveryserver.security.dialogtoken.DialogToken;

import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.StringUtils;
import de.elvotec.common.util.URIHelper;
import de.elvotec.db.access.manager.Page;
import de.elvotec.db.access.manager.user.UserIdentity;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.user.usergroups.UserGroup;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.client.WebletSessionUtils;
import de.elvotec.idea.bb.div.MultiplicityHelper;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.bb.iolet.support.IoletUtils;
import de.elvotec.idea.bb.user.UserDirectoryConstants;
import de.elvotec.idea.bb.weblet.support.DSWebletRequest;
import de.elvotec.idea.bb.weblet.support.DSWebletResponse;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.bb.weblet.support.webform.WebForm;
import de.elvotec.idea.bb.weblet.support.webform.WebFormAction;
import de.elvotec.idea.bb.weblet.support.webform.WebFormAnchor;
import de.elvotec.idea.bb.weblet.support.webform.WebFormCheckbox;
import de.elvotec.idea.bb.weblet.support.webform.WebFormConstants;
import de.elvotec.idea.bb.weblet.support.webform.WebFormElement;
import de.elvotec.idea.bb.weblet.support.webform.WebFormElementUtils;
import de.elvotec.idea.bb.weblet.support.webform.WebFormFieldSet;
import de.elvotec.idea.bb.weblet.support.webform.WebFormHiddenField;
import de.elvotec.idea.bb.weblet.support.webform.WebFormImage;
import de.elvotec.idea.bb.weblet.support.webform.WebFormImageAnchor;
import de.elvotec.idea.bb.weblet.support.webform.WebFormImageButton;
import de.elvotec.idea.bb.weblet.support.webform.WebFormInput;
import de.elvotec.idea.bb.weblet.support.webform.WebFormRadioButton;
import de.elvotec.idea.bb.weblet.support.webform.WebFormSinglelineText;
import de.elvotec.idea.bb.weblet.support.webform.WebFormSpace;
import de.elvotec.idea.bb.weblet.support.webform.WebFormTable;
import de.elvotec.idea.bb.weblet.support.webform.WebFormTableCell;
import de.elvotec.idea.bb.weblet.support.webform.WebFormTableTreeCell;
import de.elvotec.idea.bb.weblet.support.webform.WebFormText;
import de.elvotec.idea.bb.weblet.support.webform.WebFormTextArea;
import de.elvotec.idea.log.Console;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.StringTool;
import de.elvotec.idea.util.i18n.CisResourceBundle;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

/**
 * Helper class for user group view stuff
 */
@RevisionInfo(revision = "$Revision: 68750 $", name = "$Name: 16.0.0.687_201612052302 $")
public class GroupTree implements UserDirectoryConstants, WebFormConstants {

  /**
   * Name of the permission-group flag. initParameter stores the group's flag under it, and
   * showEditTable writes a hidden field with this name. When StringUtils.isPositive accepts its
   * value, the edit table leaves out the parent row and the mode 2 controls that apply only to
   * ordinary groups.
   */
  public static final String CREATEPERMISSIONGROUP = "create.permission.group";
  /**
   * Target name passed to WebletSessionUtils.buildUrl for links about a single user: prepare edit,
   * copy user and ask delete user.
   */
  private final static String IUSER = "iuser";

  /**
   * Scrolls the form's desktop to a group row. User row keys have the form group key plus '#' plus
   * login, so an anchor such as "0.2#anna" is cut at the '#' to "0.2", the key of the group's own
   * row. A key without '#' is used whole. A null anchor leaves the form unchanged.
   */
  public static void setDesktopAnchor(final WebForm structForm, final String anchorKey) {

    if (anchorKey != null) {

      final int key = anchorKey.indexOf('#');

      if (key > -1) {
        structForm.setDesktopAnchor(anchorKey.substring(0, key));
      } else {
        structForm.setDesktopAnchor(anchorKey);
      }
    }
  }

  /**
   * Returns the row key most recently stored by the handlers in this class, or null when none has
   * been stored in this session.
   */
  public static String getAnchor(final WebletSession session) {
    return (String) session.getValue("session.usergroup.anchor");

  }

  /**
   * Sets the parent chosen in the group chooser on the stored edit request. The key must resolve
   * in the stored tree, or nothing happens. It returns the candidate's name to reject it when it
   * is the edited group itself or lies below it, and null when the parent fields were written or
   * the key did not resolve.
   */
  public static String setParentGroup(final WebletSession session, final String key) {
    if (key != null) {
      final GroupStructure structure = (GroupStructure) session.getValue("session.usergroup.structure");
      final GroupStructure child = GroupTree.getChild(structure, key);

      if (child != null) {
        final Map<String, String[]> reqParam = (Map<String, String[]>) session.getValue("session.admin.group.request");
        String parentName = null;
        String parentGuid = null;
        String parentPath = null;

        // A node that is not action-valid leaves all three parent values null, so the writes below
        // clear any parent set earlier.
        if (child.isActionValid()) {
          parentName = child.getName();
          parentGuid = child.getGuidString();
          parentPath = child.getPath();
          final String groupGuid = getParameterValue(reqParam, "txGroupGuid");

          // A group cannot become its own parent; returning the name instead of null tells the
          // caller the choice was refused and the request map was not changed.
          if (groupGuid != null && groupGuid.equals(parentGuid)) {
            return parentName;
          }

          // Refuses a candidate whose ancestor chain contains the edited group, since making a
          // descendant the parent would create a cycle.
          if (isInSubgroup(child.getGroup(), groupGuid)) {
            return parentName;
          }
          // The anchor moves only for an accepted action-valid choice, so the tree reopens at the
          // chosen group.
          session.putValue("session.usergroup.anchor", key);
        }

        // setParameterValue ignores a null map, so without a stored request these three writes do
        // nothing.
        setParameterValue(reqParam, "txParentGroupGuid", parentGuid);
        setParameterValue(reqParam, "txParentGroupName", parentName);
        setParameterValue(reqParam, "txParentGroupPath", parentPath);
      }
    }

    return null;
  }

  /**
   * Walks the ancestors of aParent, beginning with its parent rather than aParent itself, and
   * reports whether one of them has the given guid. For a chain A > B > C with aParent C and the
   * guid of A, it checks B and then A and returns true. A null guid never matches, so the result
   * is false.
   */
  private static boolean isInSubgroup(final UserGroup aParent, final String guidString) {
    UserGroup parent = aParent.getParent();
    while (parent != null) {
      if (parent.getGuidString().equals(guidString)) {
        return true;
      }

      parent = parent.getParent();
    }
    return false;

  }

  /**
   * Same as the three-argument form with no path filter.
   */
  public static GroupStructure getStructure(final WebletSession session, final boolean virtualGroup) throws Exception {
    return getStructure(session, virtualGroup, null);
  }

  /**
   * Returns null when the iolet yields no list and no virtual group is asked for; the tree stored
   * in the session is then left as it was. A non-empty filter is split on ';', so "a;b" becomes
   * the list [a, b], which is handed on to setChildren.
   */
  public static GroupStructure getStructure(
      final WebletSession session,
      final boolean virtualGroup,
      final String groupPathFilter)
      throws Exception {

    List<String> pathFilterList = null;
    if (!BasicStringTool.isEmptyString(groupPathFilter)) {
      pathFilterList = BasicStringTool.split(groupPathFilter, ";");
    }

    List<UserGroup> groupList = null;
    GroupStructure basisGroupStructure = null;
    final CisResourceBundle rsrc = session.getResourceBundle();
    final IoletResponse response =
        session.handleRequest(
            new IoletRequestImpl(IoletCache.IoletAlias.IUSRGRP, "SelectTopLevelUserGroups", Boolean.TRUE)
        );

    // A message response carries no group list, so groupList stays null.
    if (!IoletUtils.isMessage(response)) {
      groupList = (List<UserGroup>) response.getValue();

      if (groupList != null) {
        // Sorted before the virtual entry is added, so the sort cannot move that entry.
        Collections.sort(groupList, new UserGroupComparator(
            0, false, session.getLocale()
        ));
      }
    }

    // With virtualGroup set, a tree is built even when the iolet returned nothing; it then holds
    // only the "no group" node.
    if ((groupList != null) || virtualGroup) {
      basisGroupStructure = new GroupStructure();

      if (virtualGroup) {
        basisGroupStructure.setVirtualGroup(true);
        final UserGroup noGroup = BAO.UserGroup().newUserGroup();

        noGroup.setName(rsrc.get("optNoGroup"));
        noGroup.setVirtualGroup(true);

        if (groupList == null) {
          groupList = new ArrayList<UserGroup>();
        }

        // Inserted at index 0, so the virtual entry always comes first and each real group moves
        // up one index in the child list that getChild keys into.
        groupList.add(0, noGroup);
      }

      basisGroupStructure.setChildren(groupList, session, pathFilterList);
      // Stored so that later requests can find nodes by key without reloading the groups.
      session.putValue("session.usergroup.structure", basisGroupStructure);
    }

    return basisGroupStructure;
  }

  /**
   * Reloads the shown user pages of the groups that getGroupKeyForUpdate maps from the changed
   * logins. It runs only on a stored tree that has the virtual group.
   */
  public static void updateStructureForUser(final WebletSession session, final Set<String> updateSet) {
    final GroupStructure structure = (GroupStructure) session.getValue("session.usergroup.structure");

    if ((structure != null) && structure.haveVirtualGroup()) {
      final Set<String> updateKey = GroupStructure.getGroupKeyForUpdate(session, updateSet);
      if (updateKey != null) {
        for (final String key : updateKey) {
          if (key != null) {
            final GroupStructure child = GroupTree.getChild(structure, key);

            // Only nodes whose user page is already loaded are refreshed; groups whose users were
            // never opened stay unloaded.
            if ((child != null) && (child.getUserPage() != null)) {
              child.setUserPage(session);
            }
          }
        }
      }
    }
  }

  /**
   * Fills the group dialog table for the given mode. Mode 5 builds three field sets: the source
   * group as text, a new name and parent, and options for child groups, users and multiplicity.
   * The other modes show name, description and parent. Only mode 0 makes the name editable, and
   * mode 2 adds the parent chooser, user relation, permission and multiplicity controls.
   */
  public static void showEditTable(
      WebletSession session, Map<String, String[]> reqParam, WebFormTable table, CisResourceBundle rsrc, int mode) {

    if (mode == 5) {
      final WebFormFieldSet fieldSetSource =
          new WebFormFieldSet(rsrc.get("hflSource"), "ioWebFormFieldSetLegend", "ioWebFormFieldSet");
      final WebFormFieldSet fieldSetTarget =
          new WebFormFieldSet(rsrc.get("hflTarget"), "ioWebFormFieldSetLegend", "ioWebFormFieldSet");
      final WebFormFieldSet fieldSetOption =
          new WebFormFieldSet(rsrc.get("hflOptions"), "ioWebFormFieldSetLegend", "ioWebFormFieldSet");

      table.createAndAppendCell(fieldSetSource);
      table.appendRow();
      table.createAndAppendCell(fieldSetTarget);
      table.appendRow();
      table.createAndAppendCell(fieldSetOption);
      table.appendRow();

      final WebFormTable sourceTable = new WebFormTable(session);
      final WebFormTable targetTable = new WebFormTable(session);
      final WebFormTable optionTable = new WebFormTable(session);

      fieldSetSource.appendChild(sourceTable);
      fieldSetTarget.appendChild(targetTable);
      fieldSetOption.appendChild(optionTable);

      // ... source table
      sourceTable.createAndAppendCell(rsrc.get("hflPath"), "ioWebFormFieldLabel");
      // Source values are plain text taken from the txCopy fields that initParameter fills for
      // mode 5.
      sourceTable.createAndAppendCell(getParameterValue(reqParam, "txCopyGroupPath"));
      sourceTable.appendRow();
      sourceTable.createAndAppendCell(rsrc.get("lblDescription"), "ioWebFormFieldLabel");
      sourceTable.createAndAppendCell(getParameterValue(reqParam, "txCopyGroupDescription"));

      // ... target table
      targetTable.createAndAppendCell(rsrc.get("lblName"), "ioWebFormFieldLabel");
      targetTable.createAndAppendCell(new WebFormInput("txGroupName", 25, 50, "", reqParam));
      targetTable.appendRow();

      targetTable.createAndAppendCell(rsrc.get("lblDescription"), "ioWebFormFieldLabelTop");
      targetTable.createAndAppendCell(new WebFormTextArea("txGroupDescription", 1, 41, 3, false, "", reqParam));
      targetTable.appendRow();

      targetTable.createAndAppendCell(rsrc.get("lblUserGroupParent"), "ioWebFormFieldLabel");

      // An empty or missing parent path is shown as the "no assigned group" label, so the cell is
      // never blank.
      String parentPath = getParameterValue(reqParam, "txParentGroupPath");
      if ((parentPath == null) || (parentPath.length() == 0)) {
        parentPath = rsrc.get("lblNoAssigGroup");
      }

      targetTable.createAndAppendCell(parentPath);
      // The select action carries paramMode, so the chooser links built by getURLaction come back
      // with the same mode.
      targetTable.createAndAppendCell(
          new WebFormAction(
              session,
              "select",
              "btSelect",
              rsrc.get("btnSelect"),
              new String[][]{{"paramMode", Integer.toString(mode)}},
              rsrc.get("butSelect")
          )
      );

      // ... options table
      optionTable.createAndAppendCell(rsrc.get("hlfCopyChildGroups"), "ioWebFormFieldLabel");
      optionTable.createAndAppendCell(new WebFormCheckbox("txCopyChildsGroup", "yes", "", false, reqParam));
      optionTable.appendRow();

      optionTable.createAndAppendCell(rsrc.get("hflUserAssign"), "ioWebFormFieldLabel");
      // Three radio buttons share the name txCopyUsers with values 0, 1 and 2; value 0 starts
      // checked, and initParameter also stores "0" for mode 5.
      optionTable.createAndAppendCell(
          new WebFormRadioButton("txCopyUsers", String.valueOf(0), rsrc.get("hflNoAssign"), true, reqParam)
      );
      optionTable.appendRow();
      optionTable.createAndAppendCell(new WebFormSpace(session), "ioWebFormFieldLabel");
      optionTable.createAndAppendCell(
          new WebFormRadioButton("txCopyUsers", String.valueOf(1), rsrc.get("strCopy"), false, reqParam)
      );
      optionTable.appendRow();
      optionTable.createAndAppendCell(new WebFormSpace(session), "ioWebFormFieldLabel");
      optionTable.createAndAppendCell(
          new WebFormRadioButton("txCopyUsers", String.valueOf(2), rsrc.get("hflMove"), false, reqParam)
      );
      optionTable.appendRow();
      optionTable.createAndAppendCell(rsrc.get("lblMultiplicityType"), "ioWebFormFieldLabel");
      // Multiplicity box preset with 0 here, while the mode 2 box below uses -1.
      optionTable.createAndAppendCell(MultiplicityHelper.getMultiplicitySelectBox(session, rsrc, 0, reqParam));
    } else {
      table.createAndAppendCell(rsrc.get("lblName"), "ioWebFormFieldLabel");

      // Only mode 0 gets an input for the name; other modes show the stored name as text.
      if (mode == 0) { //insert
        table.createAndAppendCell(new WebFormInput("txGroupName", 25, 50, "", reqParam));
      } else { // just update
        table.createAndAppendCell(getParameterValue(reqParam, "txGroupName"));
      }

      table.appendRow();
      table.createAndAppendCell(rsrc.get("lblDescription"), "ioWebFormFieldLabelTop");
      table.createAndAppendCell(new WebFormTextArea("txGroupDescription", 1, 41, 3, false, "", reqParam));
      // initParameter stores String.valueOf of the group's flag, so an existing permission group
      // arrives here as "true".
      boolean permissionGroup = StringUtils.isPositive(getParameterValue(reqParam, CREATEPERMISSIONGROUP));
      if (permissionGroup) {
        // The hidden field carries the flag through the next submit. No new row is started, so it
        // shares the description row.
        table.createAndAppendCell(new WebFormHiddenField(CREATEPERMISSIONGROUP, "true"));
      } else {
        table.appendRow();
        table.createAndAppendCell(rsrc.get("lblUserGroupParent"), "ioWebFormFieldLabel");

        String parentName = getParameterValue(reqParam, "txParentGroupPath");
        if ((parentName == null) || (parentName.length() == 0)) {
          parentName = rsrc.get("lblNoAssigGroup");
        }

        table.createAndAppendCell(parentName);
      }

      if (mode == 2) {
        if (!permissionGroup) {
          table.createAndAppendCell(
              new WebFormAction(
                  session,
                  "select",
                  "btSelect",
                  rsrc.get("btnSelect"),
                  new String[][]{{"paramMode", Integer.toString(mode)}},
                  rsrc.get("butSelect")
              )
          );

          table.appendRow();

          final String relAction = getParameterValue(reqParam, "txUserRelationsAction");
          // On first display the value is null, which counts as "force" (move users); any other
          // value, such as "drop", checks the second radio button.
          final boolean forceAction = relAction == null || relAction.equals("force");

          table.createAndAppendCell(rsrc.get("hflUserAssign"), "ioWebFormFieldLabel");
          table.createAndAppendCell(
              new WebFormRadioButton("txUserRelationsAction", "force", rsrc.get("hflMove"), forceAction)
          );

          table.appendRow();
          table.createAndAppendCell(new WebFormSpace(session), "ioWebFormFieldLabel");
          table.createAndAppendCell(
              new WebFormRadioButton("txUserRelationsAction", "drop", rsrc.get("hflNoAssign"), !forceAction)
          );
        }

        table.appendRow();

        final String useForPermissionConstraints = getParameterValue(reqParam, "txUseForPermissions");

        // The label cell holds two elements: the title, and its description in parentheses styled
        // as input text.
        final WebFormElement[] elements = new WebFormElement[2];
        final WebFormSinglelineText element1 = new WebFormSinglelineText(rsrc.get("hflUseForPermissions"));

        elements[0] = element1;

        final StringBuilder buffer = new StringBuilder("(");
        buffer.append(rsrc.get("hflUseForPermissionsDescription")).append(")");

        final WebFormSinglelineText slText = new WebFormSinglelineText(buffer.toString());
        slText.setCssClass("ioWebFormInput");
        elements[1] = slText;
        table.createAndAppendCell(elements, "ioWebFormFieldLabel");

        // Boolean.valueOf is true only for "true" in any case, so a missing or other value leaves
        // the box unchecked.
        table.createAndAppendCell(
            new WebFormCheckbox(
                "txUseForPermissions",
                "true",
                "",
                Boolean.valueOf(useForPermissionConstraints).booleanValue()
            )
        );
        if (!permissionGroup) {

          table.appendRow();

          table.createAndAppendCell(rsrc.get("lblMultiplicityType"), "ioWebFormFieldLabel");
          table.createAndAppendCell(MultiplicityHelper.getMultiplicitySelectBox(session, rsrc, -1, reqParam));
        }
      }
    }
  }

  /**
   * Writes the header row and then the group rows. Mode 1 adds status, marked and action headers,
   * and the action header spans seven columns. Mode 3 puts a checkbox column headed "x" before the
   * tree column. Rows are drawn only when the structure has a child list.
   */
  public static void showStructureTable(
      final WebletSession session,
      final DSWebletRequest req,
      final WebForm form,
      final WebFormTable table,
      final GroupStructure structure,
      final CisResourceBundle rsrc,
      final int mode,
      final boolean isWebCom) {

    String css = "ioWebFormGroupTableHeaderField";
    String cssLeft = "ioWebFormTblHeaderLeft";

    if (isWebCom) {
      css = "ioWebFormGroupTableHeaderField";
      cssLeft = "ioWebFormTblHeaderLeft";
    }

    if (form != null) {
      form.reloadDesktop();
    }

    // Stores the URL for updating users in a group as a session value.
    session.putValue("userGroupURL", WebletSessionUtils.buildUrl(session, "iusrgrpadm", "update user in group"));

    String tableTitle;

    // Mode 1 gets the group-and-user title, modes 3, 4 and 6 the tree title, and every other mode
    // the parent-group label.
    if (mode == 1) {
      tableTitle = rsrc.get("titGroupAndUser");
    } else if ((mode == 3) || (mode == 4) || (mode == 6)) {
      tableTitle = rsrc.get("titTree");
    } else {
      tableTitle = rsrc.get("lblUserGroupParent");
    }

    table.setCellPadding(1);
    table.setCellSpacing(1);
    table.setWidthInPercent(100);

    // tree table header
    final WebFormTableCell cellTree = new WebFormTableCell(tableTitle, cssLeft);
    cellTree.setMaxWidth();

    // In mode 3 the tree header goes after the "x" cell, so it is appended in that branch instead.
    if (mode != 3) {
      table.createAndAppendCell(cellTree);
    }

    if (mode == 1) {
      table.createAndAppendCell(new WebFormTableCell(rsrc.get("hdrStatusShort"), css));
      table.createAndAppendCell(new WebFormTableCell(rsrc.get("hdrMarkedShort"), css));

      final WebFormTableCell cell2 = new WebFormTableCell(rsrc.get("hdrAction"), css);
      cell2.setColSpan(7);
      table.createAndAppendCell(cell2);
    } else if (mode == 3) {
      table.createAndAppendCell(new WebFormTableCell("x", css));
      table.createAndAppendCell(cellTree);
    }

    table.appendRow();

    if (structure.getList() != null) {
      final String anchor = GroupTree.getAnchor(session);

      if (form != null) {
        GroupTree.setDesktopAnchor(form, anchor);
      }

      buildStructure(session, table, structure, anchor, mode, isWebCom);
    }
  }

  /**
   * Appends one row per child of structure and recurses into children that are open. Permission
   * groups are skipped except in modes 1 and 6, and mode 3 also skips groups marked not to
   * display. Action-valid groups show their description after the name, abbreviated to max(60 -
   * name length, 16) characters: "Sales" leaves 55, while a 50-character name still leaves 16.
   */
  private static void buildStructure(
      final WebletSession session,
      final WebFormTable table,
      final GroupStructure structure,
      final String anchor,
      final int mode,
      final boolean isWebCom) {

    String treeClass;
    final List<GroupStructure> list = structure.getChildren();
    // Used only when structure has no child list, so a childless node, such as the root, still
    // shows its own users.
    Page<UserIdentity> userPage = structure.getUserPage(); //show always root users

    if (list != null) {
      for (final GroupStructure group : list) {
        if (((mode != 1) && (mode != 6) && group.isPermissionGroup()) ||
            (mode == 3 && group.isDontDisplayGroup())) {
          continue;
        }

        table.appendRow();

        String name = group.getName();
        name +=
            ((group.isActionValid())
                ? (" (" + StringTool.abbreviateString(Math.max(60 - name.length(), 16), group.getDescription()) + ")")
                : "");

        // The anchored group gets the active style; a null anchor highlights nothing.
        if (group.getKey().equals(anchor)) {
          treeClass = "ioWebFormGroupTableGroupFieldActive";
        } else {
          treeClass = "ioWebFormGroupTableGroupFieldLeft";
        }

        // Mode 3 appends the tree cell after the checkbox further down, so it is skipped here.
        if (mode != 3) {
          table.createAndAppendCell(getGroupElements(session, group, name, mode), treeClass);
        }

        if (mode == 1) {
          // Mode 1 row: an empty status cell, a group checkbox or a space, then the action cells.
          table.createAndAppendCell(new WebFormSpace(session), "ioWebFormGroupTableGroupFieldLeft");

          if (group.isActionValid()) {
            setSelectedGroupBox(session, table, group, false, false);
          } else {
            table.createAndAppendCell(new WebFormSpace(session), "ioWebFormGroupTableGroupFieldLeft");
          }

          GroupTree.setActionButton(session, table, group, "ioWebFormGroupTableGroupFieldCenter", mode);
        } else if (mode == 3) {
          setSelectedGroupBox(session, table, group, isWebCom, true);

          table.createAndAppendCell(getGroupElements(session, group, name, mode), treeClass);
        }

        // Descends when this node is open or the whole structure is set to show every group. In
        // mode 1 the node's users are listed before its subgroups.
        if (group.getSwitcher() || structure.isAllGroupsOpen()) {
          userPage = group.getUserPage();

          // Users appear only in mode 1, once their page is loaded and showing users is switched
          // on.
          if ((mode == 1) && (userPage != null) && group.showUsers()) {
            addUserCells(session, table, group, userPage, anchor, mode);
          }

          buildStructure(session, table, group, anchor, mode, isWebCom);
        }
      }
    } else if (userPage != null) {
      // Reached only for a node without a child list; its user page is listed directly under it.
      addUserCells(session, table, structure, userPage, anchor, mode);
    }
  }

  /**
   * Appends one row per user on the page, with a scroll row first when the page has entries. Rows
   * alternate light and dark and are highlighted when the row key equals the anchor. Each row has
   * a tree cell linking to the user edit, a status image, a checkbox, and the actions from
   * addUserActions.
   */
  private static void addUserCells(
      final WebletSession session,
      final WebFormTable table,
      final GroupStructure group,
      final Page<UserIdentity> userPage,
      final String aAnchor,
      final int mode) {

    final CisResourceBundle rsrc = session.getResourceBundle();
    String key;
    String desc;
    String[] css;
    String name;
    String login;
    boolean colorSwitcher = false;
    // Row keys are group key plus '#' plus login, for example "0.3#anna". setDesktopAnchor,
    // setCheckbox and refreshCheckbox depend on this form.
    key = group.getKey() + '#';

    // An empty page gets no scroll row at all.
    if (userPage.iterator().hasNext()) {
      setScrollButtons(session, table, group, userPage);
    }

    for (final UserIdentity user : userPage) {
      table.appendRow();

      login = user.getLogin();
      name = user.getName();

      desc = login;

      if ((name != null) && (name.length() > 0)) {
        // With login "anna" the name is cut to max(60 - 4, 16) = 56 characters; without a name,
        // only the login is shown.
        desc = login + " (" + StringTool.abbreviateString(Math.max(60 - login.length(), 16), name) + ")";
      }

      // css[1] styles the tree cell and css[2] the remaining cells of the row.
      css = WebFormElementUtils.getTableDataStylesheets(colorSwitcher, (key + login).equals(aAnchor));

      colorSwitcher = !colorSwitcher;

      // The edit link passes the row key as keyGroup together with the login.
      final WebFormAnchor formAnchor =
          new WebFormAnchor(
              WebletSessionUtils.buildUrl(
                  session,
                  IUSER,
                  "prepare edit",
                  new String[][]{{"txLogin", login}, {"keyGroup", key + login}}
              ),
              desc
          );

      table.createAndAppendCell(
          new WebFormTableTreeCell(
              session,
              formAnchor.setWriteProtect(WebFormElement.WriteProtect.OFF),
              "image.user",
              group.getCell(),
              null,
              key + login
          ),
          css[1]
      );
      // status
      getUserStatusForm(table, user.getStatus(), rsrc, css[2]);
      // checkbox
      final boolean isAnonymous = "anonymous".equals(login);

      // The "anonymous" login gets no checkbox, and addUserActions leaves out its delete link.
      if (isAnonymous) {
        table.createAndAppendCell(new WebFormSpace(session), css[2]);
      } else {
        setCheckbox(session, table, key + login, css[2]);
      }

      addUserActions(session, table, user, group, mode, group.getKey(), isAnonymous, css[2]);
    }
  }

  /**
   * Appends one status cell: 0 inactive, 1 active, 2 locked, each as an image with a localized
   * text. Any other status gets a space so the column stays in place.
   */
  public static void getUserStatusForm(final WebFormTable table, final int status, final CisResourceBundle rsrc, final String treeClass) {
    switch (status) {
      case 0:
        table.createAndAppendCell(
            new WebFormImage(
                table.getWebletSession(), "image.user.inactive", rsrc.get("lblInactive"), true
            ),
            treeClass
        );
        break;
      case 1:
        table.createAndAppendCell(new WebFormImage(
            table.getWebletSession(), "image.user.active", rsrc.get("lblActive"), true
        ), treeClass);
        break;
      case 2:
        table.createAndAppendCell(new WebFormImage(
            table.getWebletSession(), "image.user.locked", rsrc.get("lblDisabled"), true
        ), treeClass);
        break;
      default:
        table.createAndAppendCell(new WebFormSpace(table.getWebletSession()), treeClass);
    }
  }

  /**
   * Appends a scroll row only when the page has users before or after it. One tree cell holds four
   * controls. Each direction that has more users gets two buttons posting btScrollUsersIn with the
   * group key and a scrollUsers command of tofirst, up, down or tolast; each direction without
   * more users shows the two "_d" images instead.
   */
  private static void setScrollButtons(
      final WebletSession session,
      final WebFormTable table,
      final GroupStructure group,
      final Page<UserIdentity> userPage) {
    WebFormTableTreeCell scrollElement;
    if (userPage.moreUp() || userPage.moreDown()) {
      final CisResourceBundle rsrc = session.getResourceBundle();
      final String treeClass = "ioWebFormGroupTableGroupFieldLeft";
      final String[] key = {"keyGroup", group.getKey()};

      table.appendRow();

      scrollElement =
          (WebFormTableTreeCell)
              new WebFormTableTreeCell(session, "", group.getCell()).setWriteProtect(WebFormElement.WriteProtect.OFF);

      table.createAndAppendCell(scrollElement, treeClass);

      if (userPage.moreUp()) {
        scrollElement.appendChild(
            new WebFormImageButton(
                session,
                "image.scroll.first",
                "btScrollUsersIn",
                rsrc.get("actScrollUsersToFirst"),
                new String[][]{key, {"scrollUsers", "tofirst"}}
            )
        );
        scrollElement.appendChild(
            new WebFormImageButton(
                session,
                "image.scroll.upward",
                "btScrollUsersIn",
                rsrc.get("actScrollUsersUpwards"),
                new String[][]{key, {"scrollUsers", "up"}}
            )
        );
      } else {
        scrollElement.appendChild(new WebFormImage(session, "image.scroll.first_d", "", true));
        scrollElement.appendChild(new WebFormImage(session, "image.scroll.upward_d", "", true));
      }

      if (userPage.moreDown()) {
        scrollElement.appendChild(
            new WebFormImageButton(
                session,
                "image.scroll.downward",
                "btScrollUsersIn",
                rsrc.get("actScrollUsersDownwards"),
                new String[][]{key, {"scrollUsers", "down"}}
            )
        );
        scrollElement.appendChild(
            new WebFormImageButton(
                session,
                "image.scroll.last",
                "btScrollUsersIn",
                rsrc.get("actScrollUsersToLast"),
                new String[][]{key, {"scrollUsers", "tolast"}}
            )
        );
      } else {
        scrollElement.appendChild(new WebFormImage(session, "image.scroll.downward_d", "", true));
        scrollElement.appendChild(new WebFormImage(session, "image.scroll.last_d", "", true));
      }

      final WebFormSpace space = new WebFormSpace(session);

      // Seven filler cells after the scroll cell; the same space element is appended each time.
      for (int i = 0; i < 7; i++) {
        table.createAndAppendCell(space, treeClass);
      }
    }
  }

  /**
   * Appends the action cells of a user row. It starts with one space in every mode. Mode 1 adds
   * two more spaces, a remove-from-group link only for action-valid groups, a copy link, and a
   * delete link except for the anonymous user. Each link carries the DialogToken placeholder
   * parameter.
   */
  private static void addUserActions(
      final WebletSession session,
      final WebFormTable table,
      final UserIdentity user,
      final GroupStructure group,
      final int mode,
      final String key,
      final boolean isAnonymous,
      final String treeClass) {

    final CisResourceBundle rsrc = session.getResourceBundle();

    table.createAndAppendCell(new WebFormSpace(session), treeClass);

    if (mode == 1) {
      table.createAndAppendCell(new WebFormSpace(session), treeClass);
      table.createAndAppendCell(new WebFormSpace(session), treeClass);

      if (group.isActionValid()) {
        table.createAndAppendCell(
            new WebFormImageAnchor(
                session,
                WebletSessionUtils.buildUrl(
                    session,
                    "iusrgrp",
                    "remove",
                    new String[][]{
                        {"txLogin", user.getLogin()},
                        {"txGroupName", group.getName()},
                        {"txGroupGuid", group.getGuidString()},
                        {"keyGroup", key},
                        DialogToken.REQUESTPARAMETERPLACEHODLER
                    }
                ),
                "user_remove",
                rsrc.get("winRemoveUserFromGroup")
            ),
            treeClass
        );
      } else {
        table.createAndAppendCell(new WebFormSpace(session), treeClass);
      }

      table.createAndAppendCell(
          new WebFormImageAnchor(
              session,
              WebletSessionUtils.buildUrl(
                  session,
                  IUSER,
                  "copy user",
                  new String[][]{
                      {"txLogin", user.getLogin()},
                      {"keyGroup", key},
                      DialogToken.REQUESTPARAMETERPLACEHODLER
                  }
              ),
              "copy",
              rsrc.get("bttCopyUser")
          ),
          treeClass
      );

      if (isAnonymous) {
        table.createAndAppendCell(new WebFormSpace(session), treeClass);
      } else {
        table.createAndAppendCell(
            new WebFormImageAnchor(
                session,
                WebletSessionUtils.buildUrl(
                    session,
                    IUSER,
                    "ask delete user",
                    new String[][]{
                        {"txLogin", user.getLogin()},
                        {"keyGroup", key},
                        DialogToken.REQUESTPARAMETERPLACEHODLER
                    }
                ),
                "user_delete",
                rsrc.get("winUserDelete")
            ),
            treeClass
        );
      }
    }
  }

  /**
   * Appends a group's action cells for the mode. In mode 1 a space stands in for each link that
   * does not apply, so the row always gets six cells. Mode 3 gets one add button posting btExec
   * with the group name and guid, or a space. Modes 4 and 6 post btSetgroup. Any other mode posts
   * btInsertparent for action-valid groups, and otherwise a btDeleteparent button labelled "no
   * parent".
   */
  private static void setActionButton(
      final WebletSession session,
      final WebFormTable table,
      final GroupStructure group,
      final String actClass,
      final int mode) {

    final CisResourceBundle rsrc = session.getResourceBundle();
    // Links built from key carry the group key and the DialogToken placeholder parameter.
    final String[][] key = {{"keyGroup", group.getKey()}, DialogToken.REQUESTPARAMETERPLACEHODLER};

    if (mode == 1) {
      // The insert-permission-group link is offered only on the virtual group's row.
      if (group.getGroup().getVirtualGroup()) {
        table.createAndAppendCell(
            new WebFormImageAnchor(
                session,
                WebletSessionUtils.buildUrl(session, "iusrgrpadm", "insert permission group", key),
                "target.group.add",
                rsrc.get("actInsertPermissionGroup")
            ),
            actClass
        );
      } else {
        table.createAndAppendCell(new WebFormSpace(session), actClass);
      }

      // Permission groups get neither a new-user link nor a new-subgroup link.
      if (group.isPermissionGroup()) {
        table.createAndAppendCell(new WebFormSpace(session), actClass);
        table.createAndAppendCell(new WebFormSpace(session), actClass);
      } else {
        table.createAndAppendCell(
            new WebFormImageAnchor(
                session,
                WebletSessionUtils.buildUrl(session, "iusrgrpadm", "insert user", key),
                "new_user",
                rsrc.get("winUserNew")
            ),
            actClass
        );

        table.createAndAppendCell(
            new WebFormImageAnchor(
                session,
                WebletSessionUtils.buildUrl(session, "iusrgrpadm", "insert group", key),
                "new_usergroup",
                rsrc.get("actInsertGroup")
            ),
            actClass
        );
      }

      if (group.isActionValid()) {
        table.createAndAppendCell(
            new WebFormImageAnchor(
                session,
                WebletSessionUtils.buildUrl(session, "iusrgrpadm", "edit", key),
                "edit_usergroup",
                rsrc.get("bttEditGroup")
            ).setWriteProtect(WebFormElement.WriteProtect.OFF),
            actClass
        );

        // Permission groups can be edited and deleted, but not copied.
        if (group.isPermissionGroup()) {
          table.createAndAppendCell(new WebFormSpace(session), actClass);
        } else {
          table.createAndAppendCell(
              new WebFormImageAnchor(
                  session,
                  WebletSessionUtils.buildUrl(session, "iusrgrpadm", "copy group", key),
                  "copy",
                  rsrc.get("bttCopyUserGroup")
              ),
              actClass
          );
        }

        table.createAndAppendCell(
            new WebFormImageAnchor(
                session,
                WebletSessionUtils.buildUrl(session, "iusrgrpadm", "ask/remove/group", key),
                "delete_usergroup",
                rsrc.get("actDeleteGroup")
            ),
            actClass
        );
      } else {
        table.createAndAppendCell(new WebFormSpace(session), actClass);
        table.createAndAppendCell(new WebFormSpace(session), actClass);
        table.createAndAppendCell(new WebFormSpace(session), actClass);
      }
    } else if (mode == 3) {
      if (group.isActionValid()) {
        table.createAndAppendCell(
            new WebFormImageButton(
                session,
                "structure.add",
                "btExec",
                rsrc.get("actAdd"),
                new String[][]{
                    {"txGroupName", group.getName()},
                    {"txGroupGuid", group.getGuidString()}
                }
            ),
            actClass
        );
      } else {
        table.createAndAppendCell(new WebFormSpace(session), actClass);
      }
    } else if ((mode == 4) || (mode == 6)) {
      table.createAndAppendCell(
          new WebFormImageButton(
              session, "structure.add", "btSetgroup", rsrc.get("actAdd"), key
          ),
          actClass
      );
    } else if (group.isActionValid()) {
      table.createAndAppendCell(
          new WebFormImageButton(
              session, "structure.add", "btInsertparent", rsrc.get("actAdd"), key
          ),
          actClass
      );
    } else {
      table.createAndAppendCell(
          new WebFormImageButton(
              session, "structure.delete", "btDeleteparent", rsrc.get("optNoParent")
          ),
          "ioWebFormTblData"
      );
    }
  }

  /**
   * Sets the open flag and the show-users flag on structure and on every node below it, recursing
   * through getList. switchTreesOff uses it with false, false to fold a whole subtree.
   */
  public static void setTreeOffOn(final GroupStructure structure, final boolean swtGroup, final boolean swtUser) {

    GroupStructure struct;

    structure.setSwitcher(swtGroup);
    structure.setShowUsers(swtUser);

    final List<GroupStructure> childList = structure.getList();

    if (childList != null) {
      final Iterator<GroupStructure> iter = childList.iterator();

      while (iter.hasNext()) {
        struct = iter.next();
        setTreeOffOn(struct, swtGroup, swtUser);
      }
    }
  }

  /**
   * Resolves a dot-separated key of child indexes to the matching node.
   */
  public static GroupStructure getChild(final GroupStructure group, final String listKey) {
    // listKey must not be null, and each token must be an index into the current node's children.
    GroupStructure groupStruct = group;
    final StringTokenizer st = new StringTokenizer(listKey, ".");

    // An unnamed root is not part of the child lists, so the key's first token belongs to it and
    // is skipped. For "0.2.1" from an unnamed root the path is children[2], then its children[1].
    // A named root uses every token.
    if ((groupStruct.getName() == null)
        && st.hasMoreTokens()) { // skip the unnamed root
      st.nextToken();
    }

    String key;
    GroupStructure struct;

    try {
      while (st.hasMoreTokens()) {
        key = st.nextToken();
        struct = groupStruct.getChildren().get(Integer.parseInt(key));
        // A null entry in a child list ends the search with null.
        if (struct == null) {
          return null;
        }
        groupStruct = struct;
      }

      return groupStruct;
    } catch (final NumberFormatException nfe) {
      nfe.printStackTrace(Console.ignore);
      return null;
    }
  }

  /**
   * Pages the user list of the group given by keyGroup. Checkbox ticks are saved first so they are
   * not lost when the page is redrawn. The group key becomes the anchor. The key must resolve to a
   * node in the stored tree, because the child is used without a null check.
   */
  public static void scrollUsersInGroup(final WebletSession session, final DSWebletRequest req) throws Exception {

    final String key = req.getParameter("keyGroup");

    refreshCheckbox(session, req);

    session.putValue("session.usergroup.anchor", key);

    final String scrollCmd = req.getParameter("scrollUsers");
    final GroupStructure structure = (GroupStructure) session.getValue("session.usergroup.structure");

    if (structure != null) {
      final GroupStructure child = GroupTree.getChild(structure, key);
      child.scrollUsers(scrollCmd, session);
    }
  }

  /**
   * Folds the addressed node and all its descendants, and anchors the view on it. Nothing happens
   * without a stored tree.
   */
  public static void switchTreesOff(final WebletSession session, final DSWebletRequest req) throws Exception {
    final String key = req.getParameter("keyGroup");
    final GroupStructure structure = (GroupStructure) session.getValue("session.usergroup.structure");

    if (structure != null) {
      final GroupStructure child = GroupTree.getChild(structure, key);
      GroupTree.setTreeOffOn(child, false, false);
      session.putValue("session.usergroup.anchor", key);
    }
  }

  /**
   * In mode 1, a node whose users were never loaded gets them loaded through setUsers. Otherwise
   * only this node is set open with users shown; its descendants keep their own flags.
   */
  public static void switchTreesOn(final WebletSession session, final DSWebletRequest req) throws Exception {
    final String key = req.getParameter("keyGroup");
    final int mode = req.getParameterAsInt("paramMode");
    final GroupStructure structure = (GroupStructure) session.getValue("session.usergroup.structure");

    if (structure != null) {
      final GroupStructure child = GroupTree.getChild(structure, key);

      if ((mode == 1) && (child.getUserPage() == null)) {
        child.setUsers(session);
      } else {
        child.setSwitcher(true);
        child.setShowUsers(true);
      }

      session.putValue("session.usergroup.anchor", key);
    }
  }

  /**
   * Opens the stored tree down to aGroup and anchors on it. The paths are collected from the group
   * upwards, so for group C under B under A the list is [C, B, A]. Walking it backwards, A and B
   * are opened and C's key becomes the anchor. Without a stored tree, one with the virtual group
   * is built first.
   */
  public static void searchGroup(
      final WebletSession session,
      final DSWebletResponse resp,
      final UserGroup aGroup)
      throws Exception {
    final List<String> parentList = new ArrayList<String>();
    UserGroup group = aGroup;
    int index = 0;
    String path = group.getPath();

    parentList.add(index++, path);

    UserGroup parent;

    if (group.getParent() != null) {
      while ((parent = group.getParent()) != null) {
        parentList.add(index++, parent.getPath());
        group = parent;
      }
    }

    List<GroupStructure> groupList;
    GroupStructure structure = (GroupStructure) session.getValue("session.usergroup.structure");

    if (structure == null) {
      structure = getStructure(session, true);
    }

    groupList = structure.getChildren();

    final int len = parentList.size();

    // Top-down walk. Each matched path narrows groupList to that node's children, and a null child
    // list stops the walk.
    for (int i = len - 1; i > -1; i--) {
      path = parentList.get(i);

      if (groupList == null) {
        break;
      }

      // A path not found at the current level leaves groupList unchanged, so the next path is
      // searched at that same level.
      for (final GroupStructure child : groupList) {
        if (!path.equals(child.getPath())) {
          continue;
        }

        if (i == 0) {
          session.putValue("session.usergroup.anchor", child.getKey());
        } else {
          child.setSwitcher(true);
        }

        groupList = child.getChildren();
        break;
      }
    }
  }

  /**
   * Builds the tree cell of a group row. It picks an icon or an open/close button, indents by the
   * node's cell depth minus one, and adds the label for the mode. Permission groups show the
   * "target.group" icon without a button. Other groups get a button when they are open, have
   * children, or, in mode 1, when their users are not yet loaded or the page has entries.
   */
  private static WebFormElement getGroupElements(
      final WebletSession session,
      final GroupStructure group,
      final String name,
      final int mode) {

    final CisResourceBundle rsrc = session.getResourceBundle();
    final Page<UserIdentity> userPage = group.getUserPage();
    WebFormElement button = null;
    String groupImage = "usergroup_open";
    String action = "btOpen";
    String alt = rsrc.get("bttOpenUserGroup");
    final String[][] key = {{"keyGroup", group.getKey()}, {"paramMode", Integer.toString(mode)}};

    if (group.isPermissionGroup()) {
      groupImage = "target.group";
      action = null;
    } else {
      // An open group shows the close image and posts btClose; a closed one keeps the defaults,
      // btOpen and the open image.
      if (group.getSwitcher()) {
        groupImage = "usergroup_close";
        action = "btClose";
        alt = rsrc.get("bttCloseUserGroup");
      }

      if (group.getSwitcher() || group.hasChildren() || ((mode == 1) && ((userPage == null) || userPage.iterator().hasNext()))) {
        button = new WebFormImageButton(session, groupImage, action, alt, key);
        button.setWriteProtect(WebFormElement.WriteProtect.OFF);
        // Clearing groupImage makes the cell show the button instead of a plain icon.
        groupImage = null;
      }
    }

    final WebFormTableTreeCell treeCell;

    if ((mode == 1) && (!group.isActionValid())) {
      if (mode == 1) {
        treeCell =
            new WebFormTableTreeCell(
                session,
                button,
                groupImage,
                group.getCell() - 1,
                null,
                group.getKey()
            );
        // In mode 1 a group that is not action-valid is labelled with the unassigned-user text,
        // not its name; the anchor posts the open/close action.
        treeCell.appendChild(new WebFormAnchor(action, rsrc.get("hflUnassignedUser"), key, alt));
        treeCell.setWriteProtect(WebFormElement.WriteProtect.OFF);
      } else {
        treeCell =
            new WebFormTableTreeCell(
                session, button, name, groupImage, group.getCell() - 1, null, group.getKey()
            );
      }
    } else {
      if (mode != 3) {
        treeCell =
            new WebFormTableTreeCell(
                session, button, groupImage, group.getCell() - 1, null, group.getKey()
            );

        final WebFormElement formAnchor;
        // In mode 1 the name posts the open/close action, or is plain text with a leading space
        // for permission groups. Other modes link the name to the URL from getURLaction.
        if (mode == 1) {
          if (group.isPermissionGroup()) {
            formAnchor = new WebFormText(" " + name);
          } else {
            formAnchor = new WebFormAnchor(action, name, key, alt);
          }
        } else {
          formAnchor = new WebFormAnchor(getURLaction(session, mode, key), name);
        }
        formAnchor.setWriteProtect(WebFormElement.WriteProtect.OFF);
        treeCell.appendChild(formAnchor);
      } else {
        // In mode 3 the name is passed to the cell as text, without a link.
        treeCell =
            new WebFormTableTreeCell(
                session,
                button,
                name,
                groupImage,
                group.getCell() - 1,
                null,
                group.getKey()
            );
      }
    }

    return treeCell;
  }

  /**
   * Maps the mode to a link target. Mode 1 edits the group. Modes 0, 2 and 5 go back to the dialog
   * with btSelect and paramMode added to the key. Mode 3 adds the group, and modes 4 and 6 set it
   * as filter. Any other mode returns null.
   */
  private static String getURLaction(final WebletSession session, final int mode, final String[][] key) {
    String url = null;

    if (mode == 1) {
      url = WebletSessionUtils.buildUrl(session, "iusrgrpadm", "edit", key);
    } else if ((mode == 0) || (mode == 2) || (mode == 5)) {
      url =
          WebletSessionUtils.buildUrl(
              session,
              "iusrgrpadm",
              "group",
              URIHelper.concat(
                  key, new String[][]{{"button", "btSelect"}, {"paramMode", Integer.toString(mode)}}
              )
          );
    } else if (mode == 3) {
      url = WebletSessionUtils.buildUrl(session, "iusrgrp", "add", key);
    } else if ((mode == 4) || (mode == 6)) {
      url = WebletSessionUtils.buildUrl(session, "iusrgrp", "set to filter", key);
    }

    return url;
  }

  /**
   * Ticks the user checkbox when its row key is in the stored user selection; without a stored set
   * every box starts unticked.
   */
  private static void setCheckbox(final WebletSession session, final WebFormTable table, final String boxID, final String css) {
    final Set<String> check = (Set<String>) session.getValue("session.admin.group.set.user");

    if ((check != null) && check.contains(boxID)) {
      table.createAndAppendCell(new WebFormCheckbox("userNameSet", boxID, true), css);
    } else {
      table.createAndAppendCell(new WebFormCheckbox("userNameSet", boxID), css);
    }
  }

  /**
   * Replaces the stored user selection with the submitted userNameSet values. Boxes from the group
   * named in keyGroup are left out. For keyGroup "0.1" and boxes "0.1#anna" and "0.3#ben", only
   * "0.3#ben" is stored. With no ticked box but an admin.group.box parameter the selection is
   * removed; with neither, it stays as it was.
   */
  public static void refreshCheckbox(final WebletSession session, final DSWebletRequest req) {
    final String[] statusBox = req.getParameterValues("userNameSet");

    if ((statusBox != null) && (statusBox.length > 0)) {
      String prefix = req.getParameter("keyGroup");
      if (prefix != null) {
        prefix = prefix + "#";
      }

      final Set<String> set = new HashSet<String>();
      final int len = statusBox.length;

      for (int i = 0; i < len; i++) {
        if (prefix != null) {
          if (!statusBox[i].startsWith(prefix)) {
            set.add(statusBox[i]);
          }
        } else {
          set.add(statusBox[i]);
        }
      }

      session.putValue("session.admin.group.set.user", (Serializable) set);
    } else if (req.getParameter("admin.group.box") != null) {
      session.removeValue("session.admin.group.set.user");
    }
  }

  /**
   * Appends a group checkbox named txSelectedGroups. Its value is the group path when setPath is
   * true (mode 3) and the guid otherwise (mode 1). It is ticked when that value is in the stored
   * group selection, and disabled for groups marked disabled.
   */
  private static void setSelectedGroupBox(
      final WebletSession session,
      final WebFormTable table,
      final GroupStructure group,
      final boolean isWebCom,
      final boolean setPath) {

    final Set<String> selectedGroups = (Set<String>) session.getValue("session.admin.selected.groups");
    final String param;
    if (setPath) {
      param = group.getPath();
    } else {
      param = group.getGuidString();
    }

    boolean checked = false;

    if (selectedGroups != null) {
      checked = selectedGroups.contains(param);
    }

    final WebFormCheckbox checkBox = new WebFormCheckbox("txSelectedGroups", param, "", checked);

    if (group.isDisable()) {
      checkBox.setDisabled(true);
    }

    String css = "ioWebFormGroupTableGroupFieldCenter";

    if (isWebCom) {
      css = "ioWebFormGroupTableGroupFieldCenter";
    }

    table.createAndAppendCell(checkBox, css);
  }

  /**
   * Replaces the stored group selection with the submitted values; when no box is ticked, the
   * session entry is removed.
   */
  public static void refreshGroupCheckbox(final WebletSession session, final DSWebletRequest req) {
    final String[] statusBox = req.getParameterValues("txSelectedGroups");
    if ((statusBox != null) && (statusBox.length > 0)) {
      final Set<String> set = new HashSet<String>();
      final int len = statusBox.length;

      for (int i = 0; i < len; i++) {
        set.add(statusBox[i]);
      }

      session.putValue("session.admin.selected.groups", (Serializable) set);
    } else {
      session.removeValue("session.admin.selected.groups");
    }
  }

  /**
   * Merges the submitted group ticks into the stored selection. Entries for groups that have a
   * checkbox in the current form are dropped and then re-added if ticked, so groups not shown in
   * this dialog keep their state. With set {A, B, X}, dialog boxes {A, B} and only B ticked, the
   * result is {X, B}. The method does nothing unless the form has such fields or onlyVisible is
   * set.
   */
  public static void refreshSelectedGroups(final WebletSession session, final DSWebletRequest req, final boolean onlyVisible) {

    final Set<String> groupsInDialog = session.getIdeaSessionData().getWebForm().getInputFieldsWithName("txSelectedGroups");
    if (groupsInDialog != null || onlyVisible) {
      Set<String> selectedGroups = (Set<String>) session.getValue("session.admin.selected.groups");
      final String[] statusBox = req.getParameterValues("txSelectedGroups");
      final String calledFromEventWeblet = (String) session.getValue("event.called_from_EventWeblet");
      // When the event weblet flag is positive, the raw submitted values are also stored,
      // including null when nothing is ticked.
      if (BasicStringTool.isPositive(calledFromEventWeblet)) {
        session.putValue("event.selected_user_groups", statusBox);
      }

      if (selectedGroups == null) {
        selectedGroups = new HashSet<String>();
        session.putValue("session.admin.selected.groups", (Serializable) selectedGroups);
      }

      if (groupsInDialog != null) {
        selectedGroups.removeAll(groupsInDialog);
      } else {
        // With no group fields in the form but onlyVisible set, a new empty set replaces the old
        // selection, so only the submitted ticks remain.
        selectedGroups = new HashSet<String>();
        session.putValue("session.admin.selected.groups", (Serializable) selectedGroups);
      }

      if (statusBox != null) {
        selectedGroups.addAll(Arrays.asList(statusBox));
      }

      // Removes each selected path that has a selected subgroup.
      checkGroupRoute(selectedGroups);
    }
  }

  /**
   * Drops a selected group path when one of its subgroups is selected as well.
   */
  private static void checkGroupRoute(final Set<String> selectedGroups) {
    // Iterates a sorted copy so that entries can be removed from selectedGroups during the loop.
    // In sorted order a subgroup path follows its parent's, so only neighbours are compared. For
    // {"a", "a.b", "c"}, "a.b" starts with "a." and "a" is removed. For "a", "a.b", "a.b.c", both
    // "a" and "a.b" go.
    final Set<String> selected = new TreeSet<String>(selectedGroups);
    String nextPath;
    String prevPath = null;

    for (final Iterator<String> iter = selected.iterator(); iter.hasNext(); ) {
      nextPath = iter.next();

      if (prevPath == null) {
        prevPath = nextPath;
        continue;
      }

      if (nextPath.startsWith(prevPath + '.')) {
        selectedGroups.remove(prevPath);
      }

      prevPath = nextPath;
    }
  }

  /**
   * Returns two style classes for alternating rows: light when colorSwitcher is set, dark
   * otherwise. css[0] is the plain class; css[1] is the active variant when select is set,
   * otherwise the same as css[0].
   */
  public static String[] getTableDataStylesheets(final boolean colorSwitcher, final boolean select) {
    final String[] css = new String[2];

    if (colorSwitcher) {
      css[0] = "ioWebFormGroupTableEntryFieldLightLeft";

      if (select) {
        css[1] = "ioWebFormGroupTableEntryFieldLightActive";
      } else {
        css[1] = css[0];
      }
    } else {
      css[0] = "ioWebFormGroupTableEntryFieldDarkLeft";

      if (select) {
        css[1] = "ioWebFormGroupTableEntryFieldDarkActive";
      } else {
        css[1] = css[0];
      }
    }

    return css;
  }

  /**
   * Builds a new dialog map from the group and its parent, stores it under
   * "session.admin.group.request" in place of any earlier map, and returns it. Mode 5 fills the
   * copy fields with defaults: child groups "no", users "0". Other modes fill the edit fields. A
   * null group or parent leaves its fields out.
   */
  public static Map<String, String[]> initParameter(final WebletSession session, final UserGroup group, final UserGroup parent, final int mode) {
    final Map<String, String[]> reqParam = new HashMap<String, String[]>();

    if (group != null) {
      setParameterValue(reqParam, "txGroupGuid", group.getGuidString());

      if (mode == 5) {
        setParameterValue(reqParam, "txCopyGroupPath", group.getPath());
        setParameterValue(reqParam, "txCopyGroupName", group.getName());
        setParameterValue(reqParam, "txCopyGroupDescription", group.getDescription());
        setParameterValue(reqParam, "txCopyChildsGroup", "no");
        setParameterValue(reqParam, "txCopyUsers", String.valueOf(0));
        setParameterValue(reqParam, "txMultiplicity", String.valueOf(group.getSessionMultiplicity()));
      } else {
        setParameterValue(reqParam, "txGroupName", group.getName());
        setParameterValue(reqParam, "txGroupDescription", group.getDescription());
        // The stored flag means "not used for permissions", so it is negated, which gives "true"
        // when the group is used for permissions.
        setParameterValue(reqParam, "txUseForPermissions", String.valueOf(!group.getNotUseForPermissions()));
        setParameterValue(reqParam, "txMultiplicity", String.valueOf(group.getSessionMultiplicity()));
        setParameterValue(reqParam, CREATEPERMISSIONGROUP, String.valueOf(group.getPermissionGroup()));

      }
    }

    if (parent != null) {
      setParameterValue(reqParam, "txParentGroupName", parent.getName());
      setParameterValue(reqParam, "txParentGroupGuid", parent.getGuidString());
      setParameterValue(reqParam, "txParentGroupPath", parent.getPath());
    }

    session.putValue("session.admin.group.request", (Serializable) reqParam);

    return reqParam;
  }

  /**
   * Stores the value as a one-element array, replacing any earlier entry; a null map is ignored,
   * and a null value is stored as an array holding null.
   */
  public static void setParameterValue(final Map<String, String[]> reqParam, final String index, final String value) {
    if (reqParam != null) {
      final String[] values = new String[1];
      values[0] = value;
      reqParam.put(index, values);
    }
  }

  /**
   * Returns only the first element. A missing map or key gives null, so callers cannot tell it
   * from a stored null.
   */
  public static String getParameterValue(final Map<String, String[]> reqParam, final String index) {

    if (reqParam == null) {
      return null;
    }

    final String[] values = reqParam.get(index);

    if (values != null) {
      return values[0];
    } else {
      return null;
    }
  }

  /**
   * Reads a field from the dialog map that initParameter stored in the session; returns null when
   * no map has been stored.
   */
  public static String getParameterValue(final WebletSession session, final String index) {

    final Map<String, String[]> reqParam = (Map<String, String[]>) session.getValue("session.admin.group.request");

    return getParameterValue(reqParam, index);
  }

}
