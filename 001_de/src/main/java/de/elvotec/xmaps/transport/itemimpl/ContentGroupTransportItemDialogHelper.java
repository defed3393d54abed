/*
 * Defines the edit dialog of the content group transport item and handles its two select buttons:
 * one picks the project, the other a content group within it. getDialogDefinition supplies the
 * component rows. prepareParamButtonAction starts the matching selection action when a button is
 * pressed, and processParamButtonResult takes the chosen value back, clearing the group when the
 * project changes.
 */
package de.elvotec.xmaps.transport.itemimpl;

import de.elvotec.api.web.io.WebletResponse;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.bb.weblet.support.DSWebletRequest;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.xmaps.transport.SelectContentGroupPrepareAction;
import de.elvotec.xmaps.transport.SelectContentGroupProcessResultAction;
import de.elvotec.xmaps.transport.SelectProjectPrepareAction;
import de.elvotec.xmaps.transport.SelectProjectProcessResultAction;
import de.elvotec.xmaps.transport.gui.TransportItemDialogHelper;
import de.elvotec.xmaps.transport.gui.WebletCallData;

import java.util.Map;

/**
 * Dialog helper for the content group transport item - handles the select buttons for the project and the content group
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ContentGroupTransportItemDialogHelper extends TransportItemDialogHelper {
    private static final long serialVersionUID = 1L;

    /**
     * Each row has seven columns, starting with the attribute name, the action and the component
     * type. Rows sharing a select-box name are its options, with the value and label key in the
     * fifth and sixth columns. Option values match the strings ContentGroupTransportItem compares
     * against, and attribute names match those read by fromDialogData. The two fieldset rows
     * enclose the select-box rows between them.
     */
    @Override
    public String[][] getDialogDefinition() {
        // create the dialog components
        String[][] result = {
                {"project", null, "cis-text", "display-ever", null, null, null},
                {"project", "self::doTransportItemParamButtonAction", "cis-param-button", "display-ever", "select", "Select", null},
                {"contentGroupName", null, "cis-text", "display-ever", null, null, null},
                {"contentGroupName", "self::doTransportItemParamButtonAction", "cis-param-button", "display-ever", "select", "Select", null},
                {"transport_groups", null, "cis-text", "display-ever", null, null, null},
                {"doNotImportIfContentGroupExists", null, "cis-checkbox", "display-ever", null, null, null},
                {"lblLooseEndAssignment", null, "cis-fieldset", "display-ever", null, null, null},
                {"parentGroupImportBehaviour", null, "cis-selectbox", "display-ever", "interactiveDialog", "optInteractiveDialog", null},
                {"parentGroupImportBehaviour", null, "cis-selectbox", "display-ever", ContentGroupTransportItem.CREATE_PARENT_GROUPS, "optCreateParentGroups", null},
                {"parentGroupImportBehaviour", null, "cis-selectbox", "display-ever", "doNotImport", "optDoNotImport", null},
                {"parentGroupImportBehaviour", null, "cis-selectbox", "display-ever", ContentGroupTransportItem.DO_NOT_ASSIGN_PARENT_GROUP, "optDoNotAssignParentGroup", null},
                {"storageLocation", null, "cis-selectbox", "display-ever", "interactiveDialog", "optInteractiveDialog", null},
                {"storageLocation", null, "cis-selectbox", "display-ever", ContentGroupTransportItem.LS_REPOSITORY, "lblLsRepository", null},
                {null, null, "cis-fieldset", "display-ever", null, null, null},
        };
        return result;
    }

    @Override
    public WebletCallData prepareParamButtonAction(WebletSession session, DSWebletRequest req, WebletResponse resp, String attrName, Attribute transportItemAttr, Map requestParams, Map requestParamsOfReturnUrl) {
        WebletCallData result = null;
        if ("project".equals(attrName)) {
            Attribute projectAttr = BAO.Attribute().getChildByNameNoEx(transportItemAttr, attrName);
            String oldValue = projectAttr.getValue();
            result = new SelectProjectPrepareAction().execute(session, oldValue);
        } else if ("contentGroupName".equals(attrName)) {
            String projectId = ContentTransportPackageHelper.getProjectFromTransportItemAttr(transportItemAttr);
            result = new SelectContentGroupPrepareAction().execute(session, requestParams, projectId);
        }
        return result;
    }

    @Override
    public String processParamButtonResult(WebletSession session, DSWebletRequest req, WebletResponse resp, String attrName, String oldAttrValue, Attribute transportItemAttr) {
        String result = null;
        if ("project".equals(attrName)) {
            result = new SelectProjectProcessResultAction().execute(session, req, oldAttrValue);
            if (!result.equals(oldAttrValue)) {
                // if the value reflects a new project we must reset the selected content group
                Attribute groupAttr = BAO.Attribute().getChildByNameNoEx(transportItemAttr, "contentGroupName");
                // A different project makes the selected group refer to the old project, so the
                // group name is emptied.
                groupAttr.setValue("");
            }
        } else if ("contentGroupName".equals(attrName)) {
            result = new SelectContentGroupProcessResultAction().execute(session, oldAttrValue);
        }
        return result;
    }
}
