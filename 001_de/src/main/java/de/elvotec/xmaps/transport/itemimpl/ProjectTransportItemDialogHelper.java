/*
 * Defines the edit dialog for a project transport item and runs its select buttons.
 * getDialogDefinition lists the fields; prepareParamButtonAction and processParamButtonResult form
 * a two-step pair for the project, update-period and content-group buttons. The first step reads
 * the attribute's current value and starts the matching selection action. The second step returns
 * the chosen value, and if another project was picked it empties selectedGroups so groups of the
 * old project are not kept. getLocalizedValue shows stored millisecond timestamps as local
 * date-times and shows an empty group list as the all-groups label, while isElementDisabled keeps
 * the group field off until an existing project is set.
 */
package de.elvotec.xmaps.transport.itemimpl;

import de.elvotec.api.web.io.WebletResponse;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.bb.weblet.support.AttributeDialogHelper;
import de.elvotec.idea.bb.weblet.support.DSWebletRequest;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.log.Console;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.i18n.CisResourceBundle;
import de.elvotec.xmaps.project.ProjectPropertyUtils;
import de.elvotec.xmaps.transport.SelectContentGroupsPrepareAction;
import de.elvotec.xmaps.transport.SelectContentGroupsProcessResultAction;
import de.elvotec.xmaps.transport.SelectDatePrepareAction;
import de.elvotec.xmaps.transport.SelectDateProcessResultAction;
import de.elvotec.xmaps.transport.SelectProjectPrepareAction;
import de.elvotec.xmaps.transport.SelectProjectProcessResultAction;
import de.elvotec.xmaps.transport.TransportPackageHelper;
import de.elvotec.xmaps.transport.gui.TransportItemDialogHelper;
import de.elvotec.xmaps.transport.gui.WebletCallData;

import java.text.DateFormat;
import java.util.Date;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * A helper for GUI-related operations for {@link ProjectTransportItem}.
 *
 */

@RevisionInfo(revision = "$Revision: 68069 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ProjectTransportItemDialogHelper extends TransportItemDialogHelper {

    private static final long serialVersionUID = 1;

    /** @see TransportItemDialogHelper#getDialogDefinition() */
    @Override
    public String[][] getDialogDefinition() {
        // Each row has seven entries: attribute name, the action a button calls, widget type,
        // display mode, then a value and its label key for options, select boxes and buttons. Rows
        // that share an attribute name, such as the three contentStatus options, make up one
        // field. Row order is display order, and each fieldset with a label key is ended by a
        // fieldset row whose name is null.
        final String[][] result = new String[][]{

                {"project", null, "cis-text", "display-readonly", null, null, null}, // read-only.
                {"project", "self::doTransportItemParamButtonAction", "cis-param-button", "display-ever", "select", "Select", null},
                {"exportProjectArchive", null, "cis-checkbox", "display-ever", null, null, null},
                {"contentStatus", null, "cis-option", "display-ever", "contentStatusAll", "contentStatusAll", null},
                {"contentStatus", null, "cis-option", "display-ever", "contentStatusFinal", "contentStatusFinal", null},
                {"contentStatus", null, "cis-option", "display-ever", "contentStatusDraft", "contentStatusDraft", null},
                {"transport_groups", null, "cis-text", "display-ever", null, null, null},
                {"lblUpdatePeriod", null, "cis-fieldset", "display-ever", null, null, null},

                {"updatePeriodFrom", null, "cis-text", "display-readonly", null, null, null}, // date, must be read-only.
                {"updatePeriodFrom", "self::doTransportItemParamButtonAction", "cis-param-button", "display-ever", "select", "Select", null},
                {"updatePeriodTo", null, "cis-text", "display-readonly", null, null, null},
                {"updatePeriodTo", "self::doTransportItemParamButtonAction", "cis-param-button", "display-ever", "select", "Select", null},

                {null, null, "cis-fieldset", "display-ever", null, null, null},
                {"selectedGroups", null, "cis-optionlist", "display-ever", null, null, null},
                {"selectedGroups", "self::doTransportItemParamButtonAction", "cis-param-button", "display-ever", "select", "Select", null},
                {"importModeOfProjectObjects", null, "cis-selectbox", "display-ever", "appendAndOverWriteItems", "optAppendAndOverwrite", null},
                {"importModeOfProjectObjects", null, "cis-selectbox", "display-ever", "appendDoNotImportExistingItems", "optAppendAndNotImportExistingItems", null},
                {"importModeOfProjectObjects", null, "cis-selectbox", "display-ever", "doNotImportItems", "optDoNotImportItems", null},
                {"importModeOfProjectObjects", null, "cis-selectbox", "display-ever", "discardExistingItems", "optDiscardExistingItems", null},
                {"lblLooseEndAssignment", null, "cis-fieldset", "display-ever", null, null, null},
                {"storageLocation", null, "cis-selectbox", "display-ever", "interactiveDialog", "optInteractiveDialog", null},
                {"storageLocation", null, "cis-selectbox", "display-ever", "lsRepository", "lblLsRepository", null},
                {null, null, "cis-fieldset", "display-ever", null, null, null},

        };

        return result;
    }

    /** @see de.elvotec.idea.bb.weblet.support.AttributeDialogHelper#prepareParamButtonAction(de.elvotec.idea.bb.weblet.support.WebletSession,
     * de.elvotec.idea.bb.weblet.support.DSWebletRequest, de.elvotec.api.web.io.WebletResponse, java.lang.String, de.elvotec.dbaccess.idea.bb.attr.Attribute,
     * java.util.Map, java.util.Map)
     */
    @Override
    public WebletCallData prepareParamButtonAction(WebletSession session, DSWebletRequest req, WebletResponse resp, String attrName, Attribute transportItemAttr,
                                                    Map requestParams, Map requestParamsOfReturnUrl) {
        WebletCallData result = null;
        // Each branch reads the child attribute's stored value and passes it to the prepare action
        // as the old value; the updatePeriodFrom and updatePeriodTo fields share one date branch.
        if ("project".equals(attrName)) {
            Attribute projectAttr = BAO.Attribute().getChildByNameNoEx(transportItemAttr, attrName);
            String oldValue = projectAttr.getValue();
            result = new SelectProjectPrepareAction().execute(session, oldValue);
        } else if ("updatePeriodFrom".equals(attrName) || "updatePeriodTo".equals(attrName)) {
            Attribute dataAttr = BAO.Attribute().getChildByNameNoEx(transportItemAttr, attrName);
            String oldValue = dataAttr.getValue();
            result = new SelectDatePrepareAction().execute(session, oldValue);
        } else if ("selectedGroups".equals(attrName)) {
            Attribute groupsAttr = BAO.Attribute().getChildByNameNoEx(transportItemAttr, attrName);
            String oldValue = groupsAttr.getValue();
            // Content groups belong to a project, so the item's project is looked up here and
            // passed with the request parameters to the group selection.
            final String project = TransportPackageHelper.getBaseInstance().getProjectFromTransportItemAttr(transportItemAttr);
            result = new SelectContentGroupsPrepareAction().execute(session, oldValue, project, requestParams);
        }
        // Any attribute name not handled above gives null.
        return result;
    }

    /** @see de.elvotec.idea.bb.weblet.support.AttributeDialogHelper#processParamButtonResult(de.elvotec.idea.bb.weblet.support.WebletSession, de.elvotec.idea.bb.weblet.support.DSWebletRequest, de.elvotec.api.web.io.WebletResponse, java.lang.String, java.lang.String, de.elvotec.dbaccess.idea.bb.attr.Attribute) */
    @Override
    public String processParamButtonResult(WebletSession session, DSWebletRequest req, WebletResponse resp, String attrName, String oldAttrValue, Attribute transportItemAttr) {
        String result = null;
        // The caller passes the value held before the dialog opened, so a change can be detected
        // by comparing it with the result.
        if ("project".equals(attrName)) {
            result = new SelectProjectProcessResultAction().execute(session, req, oldAttrValue);
            // A null result or the same project leaves the groups as they are; a new project
            // clears them, and getLocalizedValue then shows the empty value as all groups.
            if (result != null && !result.equals(oldAttrValue)) {
                Attribute groupsAttr = BAO.Attribute().getChildByNameNoEx(transportItemAttr, "selectedGroups");
                groupsAttr.setValue("");
            }
        } else if ("updatePeriodFrom".equals(attrName) || "updatePeriodTo".equals(attrName)) {
            // Both date fields again share one action, as in prepareParamButtonAction.
            result = new SelectDateProcessResultAction().execute(session, oldAttrValue);
        } else if ("selectedGroups".equals(attrName)) {
            // The groups action takes only the session, unlike the project and date actions, which
            // also get the old value.
            result = new SelectContentGroupsProcessResultAction().execute(session);
        }
        return result;
    }

    /** @see AttributeDialogHelper#getLocalizedValue(WebletSession, String, String,
     * Attribute) */

    @Override
    public String getLocalizedValue(WebletSession session, String value, String fullName, Attribute editEntry) {
        String result = value;
        if (fullName != null) {
            // Matches full names such as
            // "a.transportItemCategories.project.item-3.updatePeriodTo"; since the digit class
            // allows zero repeats, "item-" with no number matches too.
            if (Pattern.matches(".*\\.transportItemCategories\\.project\\.item-[0-9]*\\.updatePeriod(From|To)", fullName)) {
                // Uses a short date and medium time style in the session's GUI locale.
                DateFormat formatDate = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM, session.getGuiLocale());
                long timeMillis = 0;
                try {
                    // A null or non-numeric value throws NumberFormatException, which is logged
                    // and leaves timeMillis at 0.
                    timeMillis = Long.parseLong(value);
                } catch (NumberFormatException e) {
                    e.printStackTrace(Console.ignore);
                }
                // Zero stands for no date, so the raw value is kept; for example "0" is shown as
                // "0" and "abc" as "abc".
                if (timeMillis != 0) {
                    result = formatDate.format(new java.util.Date(timeMillis));
                }
            }
            // Runs after the date check, so an empty value of any field whose full name ends in
            // selectedGroups shows the lblAllGroups text.
            if (fullName.endsWith("selectedGroups") && (value == null || value.length() == 0)) {
                CisResourceBundle rsrc = session.getResourceBundle();
                result = rsrc.get("lblAllGroups");
            }
        }
        // Never returns null; a null value with no matching rule becomes an empty string.
        return result != null ? result : "";
    }

    /** @see AttributeDialogHelper#getDefaultRadioCheckedValue(WebletSession, AttributeDialogHelper, String) */
    @Override
    public String getDefaultRadioCheckedValue(WebletSession sessionParam, AttributeDialogHelper dialogHelper, String fieldAttr) {
        String result = null;
        // Only the contentStatus radio group has a default, and it matches the first contentStatus
        // option in the dialog definition; every other field gets null.
        if ("contentStatus".equals(fieldAttr)) {
            result = "contentStatusAll";
        }
        return result;
    }

    /** @see AttributeDialogHelper#isElementDisabled(WebletSession, Attribute, String, String) */

    @Override
    public boolean isElementDisabled(WebletSession session, Attribute currentItem, String fullName, String fieldAttr) {
        boolean result = false;

        // A null item leaves the field enabled.
        if ("selectedGroups".equals(fieldAttr) && (currentItem != null)) {
            String project = BAO.Attribute().getChildValueNoEx(currentItem, "project");
            // The group list stays disabled while no project is set or the named project no longer
            // exists, because groups cannot be chosen without a project.
            if (BasicStringTool.isEmptyString(project)) {
                result = true;
            } else {
                if (!ProjectPropertyUtils.projectExists(project)) {
                    result = true;
                }
            }
        }
        return result;
    }
}
