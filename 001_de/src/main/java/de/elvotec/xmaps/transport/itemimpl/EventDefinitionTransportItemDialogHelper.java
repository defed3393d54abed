/*
 * Defines the edit dialog for an event definition transport item and handles its two Select
 * buttons. getDialogDefinition returns one row per widget, and the attribute names in those rows
 * match the keys read by EventDefinitionTransportItem.fromDialogData. prepareParamButtonAction
 * starts a project or event selection from the currently stored value. processParamButtonResult
 * takes the chosen value back and, if the project changed, clears the event name.
 */
package de.elvotec.xmaps.transport.itemimpl;

import de.elvotec.api.web.io.WebletResponse;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.bb.weblet.support.DSWebletRequest;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.xmaps.transport.SelectEventPrepareAction;
import de.elvotec.xmaps.transport.SelectEventProcessResultAction;
import de.elvotec.xmaps.transport.SelectProjectPrepareAction;
import de.elvotec.xmaps.transport.SelectProjectProcessResultAction;
import de.elvotec.xmaps.transport.TransportPackageHelper;
import de.elvotec.xmaps.transport.gui.TransportItemDialogHelper;
import de.elvotec.xmaps.transport.gui.WebletCallData;

import java.util.Map;

@RevisionInfo(
        revision = "$Revision: 61735 $",
        name = "$Name: 16.0.0.687_201612052302 $")
public class EventDefinitionTransportItemDialogHelper extends TransportItemDialogHelper {

    private static final long serialVersionUID = 1L;

    @Override
    public String[][] getDialogDefinition() {
        // Each row gives an attribute name, a button action, a widget type and a display mode,
        // plus extra values for buttons and select boxes. The two select box rows share one name,
        // so they give a single field its two options, "interactiveDialog" and "import".
        String[][] result = {
            new String[]{"project", null, "cis-text", "display-ever", null, null, null},
            new String[]{"project", "self::doTransportItemParamButtonAction", "cis-param-button", "display-ever", "select", "Select", null},
            new String[]{"eventdefinitiondialog", null, "cis-text", "display-ever", null, null, null},
            new String[]{"eventdefinitiondialog", "self::doTransportItemParamButtonAction", "cis-param-button", "display-ever", "select", "Select", null},
            new String[]{"transport_groups", null, "cis-text", "display-ever", null, null, null},
            new String[]{"doNotImportIfEventExists", null, "cis-checkbox", "display-ever", null, null, null},
            new String[]{"lblLooseEndAssignment", null, "cis-fieldset", "display-ever", null, null, null},
            new String[]{"eventDefinitionImportBehaviour", null, "cis-selectbox", "display-ever", "interactiveDialog", "optInteractiveDialog", null},
            new String[]{"eventDefinitionImportBehaviour", null, "cis-selectbox", "display-ever", "import", "optImport", null},
            new String[]{null, null, "cis-fieldset", "display-ever", null, null, null}
        };
        return result;
    }

    @Override
    public WebletCallData prepareParamButtonAction(WebletSession session, DSWebletRequest req, WebletResponse resp, String attrName, Attribute transportItemAttr, Map requestParams, Map requestParamsOfReturnUrl
    ) {
        WebletCallData result = null;
        // The project selection starts from the value already stored in the item attribute.
        if ("project".equals(attrName)) {
            Attribute projectAttr = BAO.Attribute().getChildByNameNoEx(transportItemAttr, attrName);
            String oldValue = projectAttr.getValue();
            result = new SelectProjectPrepareAction().execute(session, oldValue);
        } else if ("eventdefinitiondialog".equals(attrName)) {
            //get eventname from selectbox -> only event name, no full path
            Attribute eventNameAttr = BAO.Attribute().getChildByNameNoEx(transportItemAttr, attrName);
            // The stored event name is only the bare name, and it is passed as the starting
            // selection.
            String oldValue = eventNameAttr.getValue();

            //get project from editbox
            String projectId;
            Attribute projectAttr = BAO.Attribute().getChildByNameNoEx(transportItemAttr, "project");
            projectId = projectAttr.getValue();
            // When the edit box holds a non-empty project, the id is replaced by the value
            // TransportPackageHelper derives from the item attribute; an empty value is passed on
            // unchanged.
            if (null != projectId && projectId.length() != 0) {
                projectId = TransportPackageHelper.getProjectFromTransportItemAttr(transportItemAttr);
            }
            result = new SelectEventPrepareAction().execute(session, oldValue, projectId);
        }
        return result;
    }

    @Override
    public String processParamButtonResult(WebletSession session, DSWebletRequest req, WebletResponse resp, String attrName, String oldAttrValue, Attribute transportItemAttr
    ) {
        String result = null;
        if ("project".equals(attrName)) {
            result = new SelectProjectProcessResultAction().execute(session, req, oldAttrValue);
            // Example: the project changes from "A" to "B", so the event name is reset to an empty
            // string and an event picked under A is not kept for B.
            if (!result.equals(oldAttrValue)) {
                //project changed, reset to empty string    
                Attribute eventNameAttr = BAO.Attribute().getChildByNameNoEx(transportItemAttr, "eventdefinitiondialog");
                eventNameAttr.setValue("");
            }
        } else if ("eventdefinitiondialog".equals(attrName)) {
            //eventname not extended with project
            result = new SelectEventProcessResultAction().execute(session, req, oldAttrValue);
        }
        return result;
    }

}
