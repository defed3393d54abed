/*
 * Drives the dialog for a filtered content transport item. getDialogDefinition lists the dialog's
 * elements, and the two param-button methods handle the "Select" buttons for the project and for
 * the content filter summary. prepareParamButtonAction starts the matching selection action, and
 * processParamButtonResult turns its answer into the attribute's new value.
 */
package de.elvotec.xmaps.transport.itemimpl;

import de.elvotec.api.web.io.WebletResponse;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.bb.weblet.support.DSWebletRequest;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.xmaps.transport.SelectFilteredContentWebletCallPrepareAction;
import de.elvotec.xmaps.transport.SelectFilteredContentWebletCallProcessResultAction;
import de.elvotec.xmaps.transport.SelectProjectPrepareAction;
import de.elvotec.xmaps.transport.SelectProjectProcessResultAction;
import de.elvotec.xmaps.transport.TransportPackageHelper;
import de.elvotec.xmaps.transport.gui.TransportItemDialogHelper;
import de.elvotec.xmaps.transport.gui.WebletCallData;

import java.util.Map;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class FilteredContentTransportItemDialogHelper extends TransportItemDialogHelper {

	private static final long serialVersionUID = 1L;

	/**
	 * Each seven-column row describes one element. Rows that repeat an attribute name add to that
	 * attribute: the "Select" button after the project text, or the two options
	 * createGroupsOnImport and doNotImport of contentGroupImportBehaviour. The names project,
	 * contentFilterSummary, doNotImportIfContentExists and contentGroupImportBehaviour are the
	 * ones FilteredContentTransportItem.fromDialogData reads.
	 */
	@Override
	public String[][] getDialogDefinition() {

		final String[][] result = {

				{"project", null, "cis-text", "display-ever", null, null, null},
				{"project", "self::doTransportItemParamButtonAction", "cis-param-button", "display-ever", "select", "Select", null},

				{"contentFilterSummary", null, "cis-textbox", "display-nowrite", "", null, null},
				{"contentFilterSummary", "self::doTransportItemParamButtonAction", "cis-param-button", "display-ever", "select", "Select", null},

				{"transport_groups", null, "cis-text", "display-ever", null, null, null},

				{"doNotImportIfContentExists", null, "cis-checkbox", "display-ever", null, null, null},
				{"lblLooseEndAssignment", null, "cis-fieldset", "display-ever", null, null, null},

				{"contentGroupImportBehaviour", null, "cis-selectbox", "display-ever", "createGroupsOnImport", "optCreateGroupsOnImport", null},
				{"contentGroupImportBehaviour", null, "cis-selectbox", "display-ever", "doNotImport", "optDoNotImport", null},
				{null, null, "cis-fieldset", "display-ever", null, null, null}

		};

		return result;

	}

	/**
	 * Returns null for any attribute other than contentFilterSummary and project.
	 */
	@Override
	public WebletCallData prepareParamButtonAction(WebletSession session, DSWebletRequest req, WebletResponse resp, String attrName, Attribute transportItemAttr, Map requestParams,
												   Map requestParamsOfReturnUrl) {

		WebletCallData result = null;

		if ("contentFilterSummary".equals(attrName)) {
			// The filter selection is scoped to the project already stored in the transport item
			// attribute, so it depends on the project chosen before it.
			String projectId = TransportPackageHelper.getBaseInstance().getProjectFromTransportItemAttr(transportItemAttr);
			// triggers filtered content selection weblet
			result = new SelectFilteredContentWebletCallPrepareAction().execute(session, projectId, requestParamsOfReturnUrl, transportItemAttr);
		} else if ("project".equals(attrName)) {
			// The current project value is passed to the project selection action.
			Attribute projectAttr = BAO.Attribute().getChildByNameNoEx(transportItemAttr, attrName);
			String oldValue = projectAttr.getValue();
			result = new SelectProjectPrepareAction().execute(session, oldValue);
		}
		return result;

	}

	@Override
	public String processParamButtonResult(WebletSession session, DSWebletRequest req, WebletResponse resp, String attrName, String oldAttrValue, Attribute transportItemAttr) {

		// Attributes not handled below keep their old value.
		String result = oldAttrValue;

		// The string returned here becomes the new contentFilterSummary value.
		if ("contentFilterSummary".equals(attrName)) {
			// extracts filtered content info
			result = new SelectFilteredContentWebletCallProcessResultAction().execute(session, req, oldAttrValue, transportItemAttr);
			if (!(result == null || result.length() == 0)) {
				TransportPackageHelper.getBaseInstance().getProjectFromTransportItemAttr(transportItemAttr);
			}
		} else if ("project".equals(attrName)) {
			// extracts project id
			result = new SelectProjectProcessResultAction().execute(session, req, oldAttrValue);
		}
		return result;
	}
}
