/*
 * Drives the edit dialog of a Java method transport item. It supplies the dialog rows and handles
 * the two select buttons for className and methodName. Preparing a button builds a chooser action
 * seeded with the current attribute value; the method chooser also receives the current class
 * name. Processing the chooser result writes the chosen value back into the matching child
 * attribute. A changed class name clears methodName, so a method from the previous class is not
 * kept.
 */
package de.elvotec.xmaps.transport.itemimpl.javamethod;

import de.elvotec.api.web.io.WebletResponse;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.bb.weblet.support.DSWebletRequest;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.xmaps.transport.DialogHelperAction;
import de.elvotec.xmaps.transport.SelectClassNamePrepareAction;
import de.elvotec.xmaps.transport.SelectMethodNamePrepareAction;
import de.elvotec.xmaps.transport.StandardProcessResultAction;
import de.elvotec.xmaps.transport.gui.TransportItemDialogHelper;
import de.elvotec.xmaps.transport.gui.WebletCallData;

import java.util.Map;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class JavaMethodTIDialogHelper extends TransportItemDialogHelper {
    private static final long serialVersionUID = 1;

    public JavaMethodTIDialogHelper() {
        super();
    }

    @Override
    public String[][] getDialogDefinition() {
        // Each row has seven entries. className and methodName each appear twice: as a "cis-text"
        // row and as a "cis-param-button" row bound to self::doTransportItemParamButtonAction with
        // "select" and "Select". The other four attributes appear once each.
        String[][] result = { { "className", null, "cis-text", "display-ever", null, null,
                null },
                { "className", "self::doTransportItemParamButtonAction", "cis-param-button",
                        "display-ever", "select", "Select", null },
                { "methodName", null, "cis-text", "display-ever", null, null, null },
                { "methodName", "self::doTransportItemParamButtonAction", "cis-param-button",
                        "display-ever", "select", "Select", null },
                { "transport_groups", null, "cis-text", "display-ever", null, null, null },
                { "selectAllMethodsOfSelectedClass", null, "cis-checkbox", "display-ever",
                        null, null, null },
                { "doNotImportIfClassNotFound", null, "cis-checkbox", "display-ever",
                        null, null, null },
                { "doNotOverwriteExistingRegistration", null, "cis-checkbox",
                        "display-ever", null, null, null } };
        return result;
    }

    @Override
    public WebletCallData prepareParamButtonAction(WebletSession session, DSWebletRequest req, WebletResponse resp,
            String attrName, Attribute transportItemAttr, Map requestParams, Map requestParamsOfReturnUrl) {

        WebletCallData result = null;
        // Attribute names other than className and methodName return null.
        if ("className".equals(attrName)) {
            // The child attribute is used without a null check, so the transport item attribute
            // must already contain a className child.
            Attribute classAttr = BAO.Attribute().getChildByNameNoEx(transportItemAttr, attrName);
            String oldValue = classAttr.getValue();

            DialogHelperAction action = new SelectClassNamePrepareAction(session, oldValue);
            result = (WebletCallData) action.execute();

        } else if ("methodName".equals(attrName)) {
            // The current class name is passed with the old method value, so the method chooser is
            // tied to the selected class.
            Attribute classAttr = BAO.Attribute().getChildByNameNoEx(transportItemAttr, "className");
            String className = classAttr.getValue();

            Attribute nameAttr = BAO.Attribute().getChildByNameNoEx(transportItemAttr, attrName);
            String oldValue = nameAttr.getValue();

            DialogHelperAction action = new SelectMethodNamePrepareAction(session, oldValue, className);
            result = (WebletCallData) action.execute();
        }
        return result;

    }

    @Override
    public String processParamButtonResult(WebletSession session, DSWebletRequest req, WebletResponse resp,
            String attrName, String oldAttrValue, Attribute transportItemAttr) {

        String result = null;
        // The processed result must not be null, because it is compared with equals below.
        if ("className".equals(attrName)) {
            DialogHelperAction action = new StandardProcessResultAction(session, req, oldAttrValue);
            result = (String) action.execute();

            Attribute classAttr = BAO.Attribute().getChildByNameNoEx(transportItemAttr, "className");
            classAttr.setValue(result);

            // Selecting a different class empties methodName. For example, changing className from
            // A to B sets methodName to "", while choosing A again leaves it as it is.
            if (!result.equals(oldAttrValue)) {
                Attribute defNameAttr = BAO.Attribute().getChildByNameNoEx(transportItemAttr, "methodName");
                defNameAttr.setValue("");
            }
        } else if ("methodName".equals(attrName)) {
            // Choosing a method updates only methodName; className is left untouched.
            DialogHelperAction action = new StandardProcessResultAction(session, req, oldAttrValue);
            result = (String) action.execute();

            Attribute methodAttr = BAO.Attribute().getChildByNameNoEx(transportItemAttr, "methodName");
            methodAttr.setValue(result);
        }
        return result;

    }
}
