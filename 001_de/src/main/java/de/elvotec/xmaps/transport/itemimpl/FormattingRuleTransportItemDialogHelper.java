/*
 * Defines the dialog fields for a formatting rule transport item and handles its two Select
 * buttons. The project button opens a project selection that starts from the current value. The
 * rule name button opens a rule selection scoped to the project read from the item attribute. When
 * the project selection returns a different project, the stored rule name is cleared, because that
 * name was chosen for the previous project.
 */
package de.elvotec.xmaps.transport.itemimpl;

import de.elvotec.api.web.io.WebletResponse;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.bb.weblet.support.DSWebletRequest;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.xmaps.transport.SelectFormattingRulePrepareAction;
import de.elvotec.xmaps.transport.SelectFormattingRuleProcessResultAction;
import de.elvotec.xmaps.transport.SelectProjectPrepareAction;
import de.elvotec.xmaps.transport.SelectProjectProcessResultAction;
import de.elvotec.xmaps.transport.TransportPackageHelper;
import de.elvotec.xmaps.transport.gui.TransportItemDialogHelper;
import de.elvotec.xmaps.transport.gui.WebletCallData;

import java.util.Map;

/**
 * Dialog helper for {@link de.elvotec.xmaps.transport.itemimpl.FormattingRuleTransportItem}.
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class FormattingRuleTransportItemDialogHelper extends TransportItemDialogHelper
{
    private static final long serialVersionUID = 1L;

    TransportPackageHelper trpackageHelper = TransportPackageHelper.getBaseInstance();

    /**
     * @see de.elvotec.xmaps.transport.gui.TransportItemDialogHelper#getDialogDefinition()
     */
    public String[][] getDialogDefinition()
    {
        // The project and ruleName attributes each appear twice, once as a text field and once as
        // a cis-param-button row that calls back through doTransportItemParamButtonAction with the
        // label "Select".
        String[][] result = {
                { "project", null, "cis-text", "display-ever", null, null, null },
                { "project", "self::" + "doTransportItemParamButtonAction", "cis-param-button",
                        "display-ever", "select", "Select", null },
                { "ruleName", null, "cis-text", "display-ever", null, null, null },
                { "ruleName", "self::" + "doTransportItemParamButtonAction", "cis-param-button",
                        "display-ever", "select", "Select", null },
                { "transport_groups", null, "cis-text", "display-ever", null, null, null },
                { "doNotImportIfRuleExists", null, "cis-checkbox", "display-ever", null, null, null } };
        return result;
    }

    /**
     * Called for user actions on extra dialog fields, might open further dialogs / frames.
     */
    public WebletCallData prepareParamButtonAction(WebletSession session, DSWebletRequest req, WebletResponse resp,
            String attrName, Attribute transportItemAttr, Map requestParams, Map requestParamsOfReturnUrl)
    {
        WebletCallData result = null;
        // Attribute names other than project and ruleName give a null result.
        if( "project".equals(attrName) )
        {
            // The item attribute must have a project child here, because getValue is called on it
            // without a null check.
            Attribute projectAttr = BAO.Attribute().getChildByNameNoEx(transportItemAttr, attrName);
            String oldValue = projectAttr.getValue();
            result = new SelectProjectPrepareAction().execute(session, oldValue);
        }
        else if( "ruleName".equals(attrName) )
        {
            Attribute ruleNameAttr = BAO.Attribute().getChildByNameNoEx(transportItemAttr, attrName);
            String oldValue = ruleNameAttr.getValue();
            Attribute projectAttr = BAO.Attribute().getChildByNameNoEx(transportItemAttr, "project");
            String projectId = projectAttr.getValue();
            // Only a non-empty project is replaced by the value from
            // getProjectFromTransportItemAttr; otherwise the empty or null value goes to the rule
            // selection unchanged.
            if( projectId != null && projectId.length() != 0 )
            {
                TransportPackageHelper.getBaseInstance();
                projectId = TransportPackageHelper.getProjectFromTransportItemAttr(transportItemAttr);
            }
            result = new SelectFormattingRulePrepareAction().execute(session, oldValue, projectId);
        }
        return result;
    }

    /**
     * Reads the result from the prepareparambutton dialog.
     */
    public String processParamButtonResult(WebletSession session, DSWebletRequest req, WebletResponse resp, String attrName,
            String oldAttrValue, Attribute transportItemAttr)
    {
        String result = null;
        if( "project".equals(attrName) )
        {
            // The selection's result is compared with the old value to detect a change of project.
            result = new SelectProjectProcessResultAction().execute(session, req, oldAttrValue);
            if( !result.equals(oldAttrValue) )
            {
                // new project selected - deselect old rule name
                Attribute ruleNameAttr = BAO.Attribute().getChildByNameNoEx(transportItemAttr, "ruleName");
                // Example: switching from project A to project B empties ruleName, while choosing
                // A again keeps it.
                ruleNameAttr.setValue("");
            }
        }
        else if( "ruleName".equals(attrName) )
        {
            // No other field depends on the rule name, so its result is returned without further
            // changes.
            result = new SelectFormattingRuleProcessResultAction().execute(session, req, oldAttrValue);
        }
        return result;
    }
}
