/*
 * Describes the import dialog for reporting connectors. The constructor hands the connector, its
 * type name, a label key and a list-window title key to the base helper. getDialogDefinition
 * returns one seven-string row per dialog element.
 */
package de.elvotec.xmaps.transport.itemimpl.connector;

import de.elvotec.common.revision.RevisionInfo;

@RevisionInfo(revision = "$Revision: 62257 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ReportingConnectorTIDialogHelper extends ConnectorBaseTransportItemDialogHelper {

	/** generated serial version UID for java.io.Serializable */
	private static final long serialVersionUID = 1L;

	public ReportingConnectorTIDialogHelper(ReportingConnector reportingConnector) {
		// "lblSelectReportingConnector" and "repcon-winTitleList" are resource keys passed on to
		// the base helper together with the connector instance.
		super(reportingConnector, ReportingConnector.REPORTING_CONNECTOR_TYPE, "lblSelectReportingConnector", "repcon-winTitleList");
	}

	@Override
	public String[][] getDialogDefinition() {
		// Each selectbox name appears twice, once per option, with value "importValue" or
		// "interactiveDialog" and a label key. These names and values must match exactly the
		// strings that ReportingConnector compares; otherwise a setting is never offered
		// interactively. The loose-end selectboxes sit between the "lblLooseEndAssignment"
		// fieldset row and a fieldset row that has no name.
		String[][] result =
				{ { ReportingConnector.REPORTING_CONNECTOR_TYPE, null, "cis-text", "display-ever", null, null, null },
						{ ReportingConnector.REPORTING_CONNECTOR_TYPE, "self::doTransportItemParamButtonAction", "cis-param-button", "display-ever", "select", "Select", null },
						{ "transport_groups", null, "cis-text", "display-ever", null, null, null },
						{ "doNotImportIfObjectExists", null, "cis-checkbox", "display-ever", null, null, null },
						{ "attr_protected", null, "cis-checkbox", "display-ever", null, null, null },
						{ "lblLooseEndAssignment", null, "cis-fieldset", "display-ever", null, null, null },
						{ "alternativeServerUrl", null, "cis-selectbox", "display-ever", "importValue",
								"optImportSetting", null },
						{ "alternativeServerUrl", null, "cis-selectbox", "display-ever", "interactiveDialog",
								"optInteractiveDialog", null },
						{ "databaseConnector", null, "cis-selectbox", "display-ever", "importValue",
								"optImportSetting", null },
						{ "databaseConnector", null, "cis-selectbox", "display-ever", "interactiveDialog",
								"optInteractiveDialog", null },
						{ "trackingRecorderUrl", null, "cis-selectbox", "display-ever", "importValue",
								"optImportSetting", null },
						{ "trackingRecorderUrl", null, "cis-selectbox", "display-ever", "interactiveDialog",
								"optInteractiveDialog", null },
						{ "trackingRecorderUrlConsolidation", null, "cis-selectbox", "display-ever", "importValue",
								"optImportSetting", null },
						{ "trackingRecorderUrlConsolidation", null, "cis-selectbox", "display-ever",
								"interactiveDialog", "optInteractiveDialog", null },
						{ null, null, "cis-fieldset", "display-ever", null, null, null } };
		// A new array is built on each call, so a caller that changes it does not affect later
		// calls.
		return result;
	}
}
