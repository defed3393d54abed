/*
 * Defines the edit dialog for an asynchronous-job transport item and handles its parameter button,
 * which lets the user pick a scheduled job. getDialogDefinition lists the dialog rows. When the
 * button on the asynchjobdialog row is pressed, prepareParamButtonAction opens the job selection
 * with the currently stored job name, and processParamButtonResult later takes the chosen value
 * back from the request. Both callbacks act only for the attribute name asynchjobdialog and return
 * null for any other name.
 */
package de.elvotec.xmaps.transport.itemimpl.asynch;

import de.elvotec.api.web.io.WebletResponse;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.bb.weblet.support.DSWebletRequest;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.xmaps.transport.SelectAsynchJobPrepareAction;
import de.elvotec.xmaps.transport.SelectAsynchJobResultAction;
import de.elvotec.xmaps.transport.gui.TransportItemDialogHelper;
import de.elvotec.xmaps.transport.gui.WebletCallData;

import java.util.Map;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class AsynchTransportItemDialogHelper extends TransportItemDialogHelper {

	private static final long serialVersionUID = 1L;

	@Override
	public String[][] getDialogDefinition() {
		// Each row describes one dialog element, with the attribute name first and the widget type
		// third. asynchjobdialog appears twice: once as a text field and once as the button that
		// calls doTransportItemParamButtonAction. The two ServerID rows give one select box its
		// two options, interactiveDialog and doNotImport, and the unnamed fieldset row after them
		// closes the group opened by the lblLooseEndAssignment fieldset row.
		String[][] result = new String[][] {
				{"asynchjobdialog", null, "cis-text", "display-ever", null, null, null},
				{"asynchjobdialog", "self::doTransportItemParamButtonAction", "cis-param-button", "display-ever", "select", "Select", null},
				{"transport_groups", null, "cis-text", "display-ever", null, null, null},
				{"attr_protected", null, "cis-checkbox", "display-ever", null, null, null},
				{"doNotExportUserName", null, "cis-checkbox", "display-ever", null, null, null},
				{"doNotExportPassword", null, "cis-checkbox", "display-ever", null, null, null},
				{"doNotImportUserName", null, "cis-checkbox", "display-ever", null, null, null},
				{"doNotImportPassword", null, "cis-checkbox", "display-ever", null, null, null},
				{"doNotImportIfAsynchJobExists", null, "cis-checkbox", "display-ever", null, null, null},
				{"lblLooseEndAssignment", null, "cis-fieldset", "display-ever", null, null, null},
				{"ServerID", null, "cis-selectbox", "display-ever", "interactiveDialog", "optInteractiveDialog", null},
				{"ServerID", null, "cis-selectbox", "display-ever", "doNotImport", "optDoNotImport", null},
				{null, null, "cis-fieldset", "display-ever", null, null, null} };
		return result;
	}

	/**
	 * 
	 * {@inheritDoc}
	 * @see de.elvotec.xmaps.transport.gui.TransportItemDialogHelper#prepareParamButtonAction(WebletSession, DSWebletRequest, WebletResponse, String, Attribute, Map, Map)
	 */
	@Override
	public WebletCallData prepareParamButtonAction(WebletSession session, DSWebletRequest req, WebletResponse resp,
			String attrName, Attribute transportItemAttr, Map requestParams, Map requestParamsOfReturnUrl) {
		WebletCallData result = null;
		if ("asynchjobdialog".equals(attrName)) {
			// The current value of the item's asynchjobdialog child is handed to the selection
			// action, so the selection starts from the job already chosen.
			Attribute asynchJob = BAO.Attribute().getChildByNameNoEx(transportItemAttr,
					attrName);
			String oldValue = asynchJob.getValue();
			result = new SelectAsynchJobPrepareAction().execute(session, oldValue);
		}
		return result;
	}

	/**
	 * 
	 * {@inheritDoc}
	 * @see de.elvotec.xmaps.transport.gui.TransportItemDialogHelper#processParamButtonResult(WebletSession, DSWebletRequest, WebletResponse, String, String, Attribute)
	 */
	@Override
	public String processParamButtonResult(WebletSession session, DSWebletRequest req, WebletResponse resp,
			String attrName, String oldAttrValue, Attribute transportItemAttr) {
		String result = null;
		if ("asynchjobdialog".equals(attrName)) {
			// The selection action gets the old value and returns the new one. Only when they
			// differ is the stored asynchjobdialog child set to an empty string; the chosen value
			// itself reaches the caller as the return value.
			result = new SelectAsynchJobResultAction().execute(session, req, oldAttrValue);
			if (!result.equals(oldAttrValue)) {
				Attribute asynchJobNameAttr = BAO.Attribute().getChildByNameNoEx(transportItemAttr,
						"asynchjobdialog");
				asynchJobNameAttr.setValue("");
			}
		}
		return result;
	}

}
