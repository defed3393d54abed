package de.elvotec.idea.bb.user.imex;

import de.elvotec.api.web.io.WebletResponse;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.bb.weblet.support.DSWebletRequest;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.xmaps.transport.gui.TransportItemDialogHelper;
import de.elvotec.xmaps.transport.gui.WebletCallData;

import java.util.Map;

@RevisionInfo(revision="$Revision: 61735 $", name="$Name: 16.0.0.687_201612052302 $")
public class UserTransportItemDialogHelper extends TransportItemDialogHelper {

    private static final long serialVersionUID = 1L;

    /**
     * Returns the form definition of the user transport item dialog.
     *
     * @return the form array of the Dialog
     */
    @Override
    public String[][] getDialogDefinition(){
        return UserTransportItemConstants.USER_ITEM_DIALOG;
    }

    /**
     * Prepares the call of the user selection dialog for the param-button.
     * @return WebletCallData
     */
    @Override
    public WebletCallData prepareParamButtonAction( WebletSession session, DSWebletRequest req, WebletResponse resp, String attrName, Attribute transportItemAttr, Map requestParams, Map requestParamsOfReturnUrl){
        // Opens the user selection dialog; its choice comes back through processParamButtonResult.
        return new SelectUserWebletCallPrepareAction().execute(session);
    }

    /**
     * Takes the user login selected in the session and stores it in the userLogin child attribute.
     * @return the selected login, or the old value if nothing was selected
     */
    @Override
    public String processParamButtonResult(WebletSession session, DSWebletRequest req, WebletResponse resp,  String attrName, String oldAttrValue, Attribute transportItemAttr){
        String result = oldAttrValue;
        // The selection is removed from the session when read, so it is consumed once and not
        // reused on a later call.
        String userLogin = (String)session.removeAttribute("session.selected.user");

        session.removeAttribute("result.in.session");

        // A blank or missing selection keeps the old value and leaves the child attribute
        // unchanged.
        if (userLogin != null && userLogin.trim().length() > 0) {
            result = userLogin.trim();
            // Assumes the transport item already has a userLogin child; otherwise the next line
            // fails.
            Attribute userLoginAttr = BAO.Attribute().getChildByNameNoEx(transportItemAttr, UserTransportItemConstants.USER_LOGIN);
            userLoginAttr.setValue(result);
        }

       return result;
    }

}
