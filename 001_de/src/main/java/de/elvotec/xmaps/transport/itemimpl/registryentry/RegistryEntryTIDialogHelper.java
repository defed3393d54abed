/*
 * Defines the dialog fields of a registry-entry transport item. These include the path, the values
 * and their separator, groups, and several checkboxes. There is also one select box,
 * entryExistsBehaviour, which offers three options.
 */
package de.elvotec.xmaps.transport.itemimpl.registryentry;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.xmaps.transport.gui.TransportItemDialogHelper;

@RevisionInfo(revision = "$Revision: 61735 $",
              name = "$Name: 16.0.0.687_201612052302 $")
public class RegistryEntryTIDialogHelper extends TransportItemDialogHelper {

	private static final long serialVersionUID = 1L;

	@Override
	public String[][] getDialogDefinition() {
		// Each row has seven columns: field name, field type, display mode, option value, option
		// label key and two null columns. entryExistsBehaviour takes three rows, one for each
		// option it offers.
		final String[][] result = {
				{ "path", null, "cis-text", "display-ever", null, null, null },
				{ "values", null, "cis-text", "display-ever", null, null, null },
				{ "valueSeparator", null, "cis-text", "display-ever", null, null, null },
				{ "transport_groups", null, "cis-text", "display-ever", null, null, null },
				{ "exportOnlyIfEntryExists", null, "cis-checkbox", "display-ever", null, null, null },
				{
						"entryExistsBehaviour", null, "cis-selectbox", "display-ever",
						"doNotImport", "optDoNotImport", null
				},
				{
						"entryExistsBehaviour", null, "cis-selectbox", "display-ever",
						"doNotImportButContinueRecursively", "optDoNotImportButContinueRecursively", null
				},
				{
						"entryExistsBehaviour", null, "cis-selectbox", "display-ever",
						"overwriteAndContinueRecursively", "optImportAndContinueRecursively", null
				},
				{ "replacePlaceHoldersByInteractiveDialog", null, "cis-checkbox", "display-ever", null, null, null },
				{ "readOnly", null, "cis-checkbox", "display-ever", null, null, null } };
		return result;
	}

}
