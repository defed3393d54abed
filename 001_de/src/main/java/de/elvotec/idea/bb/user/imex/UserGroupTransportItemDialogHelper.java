/*
 * Provides the dialog for a user group transport item: the definition comes from
 * USERGROUP_ITEM_DIALOG, the parameter button starts a group selection call, the selection is read
 * back from the session, and validation switches off child import when child export is off.
 */
package de.elvotec.idea.bb.user.imex;

import de.elvotec.api.web.io.WebletResponse;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.idea.bb.user.usergroups.UserGroup;
import de.elvotec.idea.bb.client.InternalWeblet;
import de.elvotec.idea.bb.weblet.support.AttributeDialogHelper;
import de.elvotec.idea.bb.weblet.support.DSWebletRequest;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.message.Message;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.xmaps.transport.gui.TransportItemDialogHelper;
import de.elvotec.xmaps.transport.gui.WebletCallData;

import java.util.Map;

@RevisionInfo(
revision = "$Revision: 61735 $", 
name = "$Name: 16.0.0.687_201612052302 $")
public class UserGroupTransportItemDialogHelper extends TransportItemDialogHelper {

    
    private static final long serialVersionUID = 1L;

    @Override
    public String[][] getDialogDefinition() {
        return UserTransportItemConstants.USERGROUP_ITEM_DIALOG;
    }

    @Override
    public WebletCallData prepareParamButtonAction(final WebletSession session, final DSWebletRequest req, final WebletResponse resp, 
            final String attrName, final Attribute transportItemAttr, final Map requestParams, final Map requestParamsOfReturnUrl) {
        // The button action does not depend on the attribute or request parameters; it only
        // prepares the group selection call for the session.
        return new SelectUserGroupWebletCallPrepareAction().execute(session);
    }
    
    @Override
    public String processParamButtonResult(final WebletSession session, final DSWebletRequest req, final WebletResponse resp, 
            final String attrName, final String oldAttrValue, final Attribute transportItemAttr) {

        // Without a selected group the old value is returned unchanged.
        String result = oldAttrValue;
        
        // Both session values are removed, so a later button round never sees this selection.
        session.removeValue("result.in.session");
        UserGroup group = (UserGroup) session.removeValue("session.group.selected");
        if (group != null) {
            result = group.getPath();
            Attribute userGroupAttr = BAO.Attribute().getChildByNameNoEx(transportItemAttr, "usergroup");
            // The path goes into the "usergroup" child, the key that fromDialogData reads.
            userGroupAttr.setValue(result);
        }        
        return result;
    }
    
    @Override
    public Message validateDynamicDialog(final WebletSession session, final DSWebletRequest req, final AttributeDialogHelper attrDiagHelper, final String currentDiagKey, final InternalWeblet weblet) {
    
        AttributeDialogHelper subDiaHelper = attrDiagHelper.getSubDialogHelper(currentDiagKey);
        // Runs only when the current sub-dialog exists and was changed.
        if(subDiaHelper != null && subDiaHelper.isChanged()){
            Attribute currentAttr = subDiaHelper.getEditAttribute();
            String exportChildGroup = BAO.Attribute().getAttrValue(currentAttr, "export_childs_group");
            // When export_childs_group is negative, import_childs_group is forced to "false" if
            // that attribute is present.
            if(BasicStringTool.isNegative(exportChildGroup)){
                Attribute importChildGroupAttr = BAO.Attribute().getAttributeByNameNoEx(currentAttr, "import_childs_group");
                if(importChildGroupAttr != null){
                    importChildGroupAttr.setValue("false");
                }
            }
        }
        // No message is returned in any case, so this check never blocks the dialog.
        return null;
    }

}
