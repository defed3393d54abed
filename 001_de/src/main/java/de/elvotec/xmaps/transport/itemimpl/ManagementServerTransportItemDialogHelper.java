/*
 * Describes the edit dialog for a management server transport item and wires the "Select" button
 * next to the element name to the element-selection actions. The two
 * "managementServerElementImportBehavior" rows are the options importValue and interactiveDialog,
 * the values ManagementServerTransportItem checks for. The "doNotImportIfObjectExists" checkbox
 * becomes the item's skip-if-exists flag.
 */
package de.elvotec.xmaps.transport.itemimpl;

import de.elvotec.api.web.io.WebletResponse;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.bb.weblet.support.DSWebletRequest;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.xmaps.transport.SelectMSElementPrepareAction;
import de.elvotec.xmaps.transport.SelectMSElementProcessResultAction;
import de.elvotec.xmaps.transport.gui.TransportItemDialogHelper;
import de.elvotec.xmaps.transport.gui.WebletCallData;

import java.util.Map;

@RevisionInfo(
		revision = "$Revision: 61735 $",
		name = "$Name: 16.0.0.687_201612052302 $")
public class ManagementServerTransportItemDialogHelper extends TransportItemDialogHelper {
	private static final long serialVersionUID = 1L;

	@Override
	public String[][] getDialogDefinition() {
		// Each row has seven strings; rows that share an attribute name, like the two select-box
		// rows, add further controls or options for that one attribute.
		String[][] result = new String[][] {
				{ "managementServerElementName", null, "cis-text", "display-ever", null, null, null }, 
				{ "managementServerElementName", "self::doTransportItemParamButtonAction", "cis-param-button", "display-ever", "select", "Select", null }, 
				{ "transport_groups", null, "cis-text", "display-ever", null, null, null },
				{ "doNotImportIfObjectExists", null, "cis-checkbox", "display-ever", null, null, null },
				{ "lblLooseEndAssignment", null, "cis-fieldset", "display-ever", null, null, null },
				{ "managementServerElementImportBehavior", null, "cis-selectbox", "display-ever", "importValue",
						"optImportSetting", null },
				{ "managementServerElementImportBehavior", null, "cis-selectbox", 
						"display-ever", "interactiveDialog", "optInteractiveDialog", null },
				{ null, null, "cis-fieldset", "display-ever", null, null, null } };
		return result;
	}

	@Override
	public WebletCallData prepareParamButtonAction(WebletSession session, DSWebletRequest req, WebletResponse resp, String attrName,
												   Attribute transportItemAttr, Map requestParams, Map requestParamsOfReturnUrl) {
		WebletCallData result = null;
		// Only the element-name button is handled; for any other attribute name null is returned.
		if ("managementServerElementName".equals(attrName)) {
			Attribute elementNameAttr = BAO.Attribute().getChildByNameNoEx(transportItemAttr, attrName);
			// The element name currently stored in the transport item attribute is handed to the
			// selection action as the old value.
			String oldValue = elementNameAttr.getValue();
			result = new SelectMSElementPrepareAction().execute(session, oldValue);
		}
		return result;
	}

	@Override
	public String processParamButtonResult(WebletSession session, DSWebletRequest req, WebletResponse resp, String attrName,
			String oldAttrValue, Attribute transportItemAttr) {
		String result = null;
		// As in the prepare step, only the element-name attribute is handled, and any other name
		// returns null.
		if ("managementServerElementName".equals(attrName)) {
			result = new SelectMSElementProcessResultAction().execute(session, req, oldAttrValue);
		}
		return result;
	}

}
