/*
 * Builds the editing dialog for a web component definition transport item and handles its two
 * select buttons. getDialogDefinition lists the rows: a text field for the project and one for the
 * component name, each followed by a select button, then a transport_groups field and the
 * overwrite checkbox. prepareParamButtonAction starts the matching selection action with the
 * attribute's current value. processParamButtonResult takes the chosen value back and keeps
 * project and component name consistent: choosing another project clears the name, and choosing a
 * name while no project is set fills in the default project.
 */
package de.elvotec.xmaps.transport.itemimpl.webcomponentdef;

import de.elvotec.api.web.io.WebletResponse;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.bb.weblet.support.DSWebletRequest;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.xmaps.project.ProjectPropertyUtils;
import de.elvotec.xmaps.transport.SelectProjectPrepareAction;
import de.elvotec.xmaps.transport.SelectProjectProcessResultAction;
import de.elvotec.xmaps.transport.SelectWebComponentDefPrepareAction;
import de.elvotec.xmaps.transport.SelectWebComponentDefProcessResultAction;
import de.elvotec.xmaps.transport.gui.TransportItemDialogHelper;
import de.elvotec.xmaps.transport.gui.WebletCallData;

import java.util.Map;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class WebComponentDefTransportItemDialogHelper extends TransportItemDialogHelper {

    private static final long serialVersionUID = 1L;

    @Override
    public String[][] getDialogDefinition() {
        // Rows that share an attribute name pair a text control with a select button; the names
        // project, webComponentName and doNotImportIfWebComponentDefExists match those that the
        // transport item reads in fromDialogData.
        String[][] result = {
                {"project", null, "cis-text", "display-ever", null, null, null},
                {"project", "self::doTransportItemParamButtonAction", "cis-param-button", "display-ever", "select", "Select", null},

                {"webComponentName", null, "cis-text", "display-ever", null, null, null},
                {"webComponentName", "self::doTransportItemParamButtonAction", "cis-param-button", "display-ever", "select", "Select", null},

                {"transport_groups", null, "cis-text", "display-ever", null, null, null},
                {"doNotImportIfWebComponentDefExists", null, "cis-checkbox", "display-ever", null, null, null}};
        return result;
    }

    @Override
    public WebletCallData prepareParamButtonAction(WebletSession session, DSWebletRequest req, WebletResponse resp, String attrName,
            Attribute transportItemAttr, Map requestParams, Map requestParamsOfReturnUrl) {

        // Stays null for any attribute name other than the two handled below, so no selection is
        // prepared.
        WebletCallData result = null;
        if ("project".equals(attrName)) {
            // Select project
            Attribute projectAttr = BAO.Attribute().getChildByNameNoEx(transportItemAttr, attrName);
            String oldValue = projectAttr.getValue();
            result = new SelectProjectPrepareAction().execute(session, oldValue);
        } else if ("webComponentName".equals(attrName)) {
            // select Web Component definition
            Attribute webCmpNameAttr = BAO.Attribute().getChildByNameNoEx(transportItemAttr, attrName);
            String oldValue = webCmpNameAttr.getValue();
            Attribute projectAttr = BAO.Attribute().getChildByNameNoEx(transportItemAttr, "project");
            String projectId = projectAttr.getValue();
            // A null or empty project falls back to the default project, so a component can be
            // picked before a project has been chosen.
            if ((projectId == null) || (projectId.length() == 0)) {
                projectId = ProjectPropertyUtils.getDefaultProject();
            }
            // The current component name and the resolved project are both passed to the selection
            // action.
            result = (WebletCallData) new SelectWebComponentDefPrepareAction(session, projectId, oldValue).execute();
        }
        return result;
    }

    @Override
    public String processParamButtonResult(WebletSession session, DSWebletRequest req, WebletResponse resp, String attrName,
            String oldAttrValue, Attribute transportItemAttr) {

        String result = null;

        if ("project".equals(attrName)) {
            // Project selected
            result = new SelectProjectProcessResultAction().execute(session, req, oldAttrValue);
            // A name from the old project no longer fits, so it is blanked. Example: old p1 and
            // result p2 clear the name; result p1 leaves it.
            if (!result.equals(oldAttrValue)) {
                // Clear web component definition name, if other project is selected
                Attribute defNameAttr = BAO.Attribute().getChildByNameNoEx(transportItemAttr, "webComponentName");
                defNameAttr.setValue("");
            }
        } else if ("webComponentName".equals(attrName)) {
            // Web component definition selected
            result = (String) new SelectWebComponentDefProcessResultAction(session, req, oldAttrValue).execute();
            Attribute projectAttr = BAO.Attribute().getChildByNameNoEx(transportItemAttr, "project");
            String projectId = projectAttr.getValue();
            // Only a non-empty, changed component choice made while no project is set fills in the
            // default project, matching the fallback used when preparing the selection.
            if (((projectId == null) || (projectId.length() == 0)) && (result != null) && (result.length() != 0)
                    && !result.equals(oldAttrValue)) {
                // set default project
                projectAttr.setValue(ProjectPropertyUtils.getDefaultProject());
            }
        }
        // Null when attrName matches neither button.
        return result;
    }
}
