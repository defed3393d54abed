/*
 * Supplies the edit dialog for a content transport item and handles its two selection buttons.
 * getDialogDefinition describes the fields as rows of strings. When a select button is pressed,
 * prepareParamButtonAction builds the call data for a project or content selection weblet. After
 * that weblet returns, processParamButtonResult turns its answer into the new attribute value. The
 * content choice is scoped to the project stored in the item, and picking a different project
 * empties the content name so the two values cannot disagree.
 */
package de.elvotec.xmaps.transport.itemimpl;

import de.elvotec.api.web.io.WebletResponse;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.bb.weblet.support.DSWebletRequest;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.xmaps.transport.SelectContentWebletCallPrepareAction;
import de.elvotec.xmaps.transport.SelectContentWebletCallProcessResultAction;
import de.elvotec.xmaps.transport.SelectProjectPrepareAction;
import de.elvotec.xmaps.transport.SelectProjectProcessResultAction;
import de.elvotec.xmaps.transport.TransportPackageHelper;
import de.elvotec.xmaps.transport.gui.TransportItemDialogHelper;
import de.elvotec.xmaps.transport.gui.WebletCallData;

import java.util.Map;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ContentTransportItemDialogHelper extends TransportItemDialogHelper {
    private static final long serialVersionUID = 1L;

    @Override
    public String[][] getDialogDefinition() {

        // Each row has seven entries, and rows sharing a first entry belong to one attribute. For
        // example, "project" gets a text row plus a param-button row wired to
        // doTransportItemParamButtonAction. The three selectbox rows each add one value/label pair
        // to contentGroupImportBehaviour, and they sit between a fieldset row labelled
        // lblLooseEndAssignment and a fieldset row with no name.
        String[][] result = {
                {"project", null, "cis-text", "display-ever", null, null, null}
                , {"project", "self::doTransportItemParamButtonAction", "cis-param-button", "display-ever", "select", "Select", null}
                , {"contentName", null, "cis-text", "display-ever", null, null, null}
                , {"contentName", "self::doTransportItemParamButtonAction", "cis-param-button", "display-ever", "select", "Select", null}
                , {"transport_groups", null, "cis-text", "display-ever", null, null, null}
                , {"doNotImportIfContentExists", null, "cis-checkbox", "display-ever", null, null, null}
                , {"lblLooseEndAssignment", null, "cis-fieldset", "display-ever", null, null, null}
                , {"contentGroupImportBehaviour", null, "cis-selectbox", "display-ever", "interactiveDialog", "optInteractiveDialog", null}
                , {"contentGroupImportBehaviour", null, "cis-selectbox", "display-ever", "createGroupsOnImport", "optCreateGroupsOnImport", null}
                , {"contentGroupImportBehaviour", null, "cis-selectbox", "display-ever", "doNotImport", "optDoNotImport", null}
                , {null, null, "cis-fieldset", "display-ever", null, null, null}
        };

        return result;
    }

    @Override
    public WebletCallData prepareParamButtonAction(WebletSession session, DSWebletRequest req, WebletResponse resp, String attrName, Attribute transportItemAttr, Map requestParams,
                                                   Map requestParamsOfReturnUrl) {
        // Stays null for any attribute other than contentName or project, so no weblet call is
        // prepared for those.
        WebletCallData result = null;
        if ("contentName".equals(attrName)) {
            // The content list is limited to the project currently stored in the transport item,
            // so the project has to be chosen before the content.
            String projectId = TransportPackageHelper.getProjectFromTransportItemAttr(transportItemAttr);
            result = new SelectContentWebletCallPrepareAction().execute(session, projectId, requestParamsOfReturnUrl);
        } else if ("project".equals(attrName)) {
            // The current project value is passed to the project weblet so the selection can start
            // from the existing choice.
            Attribute projectAttr = BAO.Attribute().getChildByNameNoEx(transportItemAttr, attrName);
            String oldValue = projectAttr.getValue();
            result = new SelectProjectPrepareAction().execute(session, oldValue);
        }
        return result;
    }

    @Override
    public String processParamButtonResult(WebletSession session, DSWebletRequest req, WebletResponse resp, String attrName, String oldAttrValue, Attribute transportItemAttr) {
        // Any other attribute keeps its old value unchanged.
        String result = oldAttrValue;
        if ("contentName".equals(attrName)) {
            result = new SelectContentWebletCallProcessResultAction().execute(session, req, oldAttrValue);
            if ((result != null) && (result.length() != 0)) {
                String projectId = TransportPackageHelper.getProjectFromTransportItemAttr(transportItemAttr);
            }
        } else if ("project".equals(attrName)) {
            // The returned project is compared with the old one. For example, with old "p1" and
            // new "p2", contentName is set to "" so a content from p1 is not left paired with p2.
            result = new SelectProjectProcessResultAction().execute(session, req, oldAttrValue);
            // clear previous selected content - if a new project was selected
            if (!result.equals(oldAttrValue)) {
                Attribute contentAttr = BAO.Attribute().getChildByNameNoEx(transportItemAttr, "contentName");
                contentAttr.setValue("");
            }
        }
        return result;
    }

}
