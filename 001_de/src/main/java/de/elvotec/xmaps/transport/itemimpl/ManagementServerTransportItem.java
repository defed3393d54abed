/*
 * Holds the settings for moving one management server element between systems: the element name,
 * the import behaviour and a flag that keeps an existing element. It turns these settings into
 * dialog data and metadata attributes and reads them back from the same attributes. importObject
 * runs importManagementServerElement, which writes the element into the registry's elements root
 * right away for "importValue". For "interactiveDialog" it first returns a result carrying URL
 * text fields. On the next call, currentElementAttr is already set, so the edited values are taken
 * from the context before the element is written. A non-null result leaves the item unfinished, so
 * that next call is expected.
 */
package de.elvotec.xmaps.transport.itemimpl;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.apiutil.common.process.ProcessInfo;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.i18n.CisResourceBundle;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.xmaps.transport.AbstractTransportItem;
import de.elvotec.xmaps.transport.TransportItemContext;
import de.elvotec.xmaps.transport.TransportItemImportResult;
import de.elvotec.xmaps.transport.TransportItemImportResultImpl;
import de.elvotec.xmaps.transport.TransportPackageHelper;
import de.elvotec.xmaps.transport.gui.ListComponentModel;
import de.elvotec.xmaps.transport.gui.TransportItemDialogHelper;
import de.elvotec.xmaps.transport.itemimpl.connector.ConnectorTransportItemHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * creates a managementServer transport item of an object ({@link Attribute}) contained in the registry<br>
 * <ul>
 * <li>selection of the ManagementServer element name</li>
 * <li>import behavior: import if not exists, import always, interactive import (editing the urls of the element)</li>
 * </ul>
 * see {@link ManagementServerTransportItemDialogHelper} for the HTML editing of the above properties<br>
 */
@RevisionInfo(
		revision = "$Revision: 68321 $",
		name = "$Name: 16.0.0.687_201612052302 $")
@SuppressWarnings("UnusedDeclaration")
public class ManagementServerTransportItem extends AbstractTransportItem {
	private static final long serialVersionUID = 3597852364723697412L;

	/**
	 * Also used by the zip strategy to build the path of the data entry, so changing it moves
	 * where exported elements are written and read.
	 */
	public static final String TYPE_NAME = "managementserver";

	private static final Logger transport_packagesLogger = LoggerFactory.getLogger(LoggerConstants.TRANSPORT_PACKAGES);

	private String managementServerElementName;
	/**
	 * The dialog offers "importValue" or "interactiveDialog"; any other value makes the first
	 * import call do nothing, return null and mark the item finished.
	 */
	private String defaultImportBehaviour;
	/**
	 * True keeps an element that already exists under the same name; the first import call passes
	 * the negation on as the overwrite flag.
	 */
	private boolean notImportIfObjectExists;

	/**
	 * Null until the first import call stores the element being imported; once set, it sends any
	 * later call down the dialog-results path, and the importObject argument is then ignored.
	 */
	private Attribute currentElementAttr;

	@Override
	public void fromDialogData(Attribute dialogData) {
		super.fromDialogData(dialogData);
		// These three keys must match the names getMetadata writes and the names in the dialog
		// definition, or the values come back null.
		managementServerElementName = TransportPackageHelper.getUserAttributeValue(dialogData, "managementServerElementName");
		this.notImportIfObjectExists = BasicStringTool.isPositive(TransportPackageHelper.getUserAttributeValue(dialogData, "doNotImportIfObjectExists"));
		this.defaultImportBehaviour = TransportPackageHelper.getUserAttributeValue(dialogData, "managementServerElementImportBehavior");
	}

	@Override
	public void fromMetadata(Attribute metadataAttr) {
		// Expects the "dialogData" child that getMetadata appends, so the metadata and the dialog
		// share one reader.
		Attribute dialogDataAttr = BAO.Attribute().getChildByNameNoEx(metadataAttr, "dialogData");
		fromDialogData(dialogDataAttr);
	}

	@Override
	public Attribute getMetadata() {
		Attribute result = super.getMetadata();
		Attribute dialogDataAttr = BAO.Attribute().newAttribute("dialogData");
		BAO.Attribute().appendChild(result, dialogDataAttr);

		BAO.Attribute().appendChild(dialogDataAttr, BAO.Attribute().newAttribute("managementServerElementName", managementServerElementName));
		// The flag is stored as the text of Boolean.valueOf, which fromDialogData later passes to
		// BasicStringTool.isPositive.
		BAO.Attribute()
				.appendChild(dialogDataAttr, BAO.Attribute().newAttribute("doNotImportIfObjectExists", Boolean.valueOf(notImportIfObjectExists).toString()));
		BAO.Attribute().appendChild(dialogDataAttr, BAO.Attribute().newAttribute("managementServerElementImportBehavior", defaultImportBehaviour));
		return result;
	}

	@Override
	public void setExternConfiguration() {
		
			// Turns an interactive import into a direct one, so no dialog is requested; the
			// skip-if-exists flag is left as it is.
			if ("interactiveDialog".equals(defaultImportBehaviour)) {
				defaultImportBehaviour = "importValue";
			}
		
	}

	@Override
	public TransportItemDialogHelper getDialogHelper() {
		return new ManagementServerTransportItemDialogHelper();
	}

	@Override
	public String getTypeName() {

		return TYPE_NAME;
	}

	@Override
	public TransportItemImportResult importObject(Session session, Object importObject, TransportItemContext context) {
		// A null result means nothing is pending; a non-null one carries interactive actions, and
		// the item stays unfinished so the caller comes back with the dialog results.
		boolean finished = true;
		TransportItemImportResult result = importManagementServerElement(session, context, importObject);
		if (result != null) {
			finished = false;
		}
		setFinished(finished);
		return result;
	}

	private TransportItemImportResult importManagementServerElement(Session session, TransportItemContext context, Object importObject) {
		TransportItemImportResult result = null;
		String processInfoKey = context.getProcessInfoKey();
		ProcessInfo processInfo = session.forceProcessKey(processInfoKey);
		String reportLine = getReportLine();
		processInfo.setProgressDetail(reportLine);
		// first call: take the element and import it or ask for the interactive dialog;
		// a second call comes back with the results of the interactive dialog
		if (currentElementAttr == null) {
			if (importObject != null) {
				currentElementAttr = (Attribute) importObject;
			}
			// For example, with interactiveDialog and the flag false, overwrite is true, so the
			// dialog is built even when an element with that name exists.
			if ("interactiveDialog".equals(defaultImportBehaviour)) {
				if (!notImportIfObjectExists) {
					result = doInteractiveImport(session, true, context);
				} else {
					result = doInteractiveImport(session, false, context);
				}
			} else if ("importValue".equals(defaultImportBehaviour)) {
				if (!notImportIfObjectExists) {
					result = insertManagementServerElement(session, true, context);
				} else {
					result = insertManagementServerElement(session, false, context);
				}

			}
		} else {
			// The second call always overwrites, whatever notImportIfObjectExists says, because
			// the user has already confirmed the values in the dialog.
			handleInteractiveDialogResults(context);
			result = insertManagementServerElement(session, true, context);
		}
		return result;
	}

	
	private TransportItemImportResult doInteractiveImport(Session session, boolean overwrite, TransportItemContext context) {
		String reportLine = getReportLine();
		String processInfoKey = context.getProcessInfoKey();
		ProcessInfo processInfo = session.forceProcessKey(processInfoKey);
		Attribute elementsRootAttr = ConnectorTransportItemHelper.getAttributeFromRegistry(session, "reddot.idea.configuration.cms.elements");
		Attribute oldElement = BAO.Attribute().getChildByNameNoEx(elementsRootAttr, managementServerElementName);

		TransportItemImportResultImpl result = null;
		// When an element with this name exists and must be kept, only a "not overwritten" report
		// line is written; null is returned, so the item finishes without a dialog.
		if (!overwrite && oldElement != null) {
			processInfo.addToReport(reportLine + " - not overwritten");
			result = null;
		} else {
			CisResourceBundle rsrc = session.getResourceBundle();
			String title = rsrc.get("trp-managementserver") + ": '" + managementServerElementName + "'";
			String[] columnHeaders = { "hdrType", "hdrValue" };
			ListComponentModel listModel = TransportPackageHelper.getInitialListModelForTextFieldImportActions(title, columnHeaders);
			// Only these two child attributes of the element are offered for editing; each name is
			// also the text-field key that handleInteractiveDialogResults reads back.
			List<String> urlValues = new ArrayList<String>();
			urlValues.add("url_smart_edit");
			urlValues.add("url_temp_edit");
			
			Iterator<String> iter = urlValues.listIterator();
			while (iter.hasNext()) {
				String value = iter.next();
				Attribute urlAttr = BAO.Attribute().getAttributeByNameNoEx(currentElementAttr, value);
				// A missing URL attribute shows an empty field; the label key is "hflPLH" plus the
				// name, for example "hflPLHurl_smart_edit".
				String urlValue = (urlAttr != null) ? urlAttr.getValue() : "";
				TransportPackageHelper.addTextfieldImportAction(listModel, value, rsrc.get("hflPLH" + value), 80, 150, false, urlValue);
			}
			
			result = new TransportItemImportResultImpl();
			result.setInteractiveActions(listModel);
			
		}
		return result;
	}

	private TransportItemImportResult insertManagementServerElement(Session session, boolean overwrite, TransportItemContext context) {
		TransportItemImportResult result =null;
		String reportLine = getReportLine();
		String processInfoKey = context.getProcessInfoKey();
		ProcessInfo processInfo = session.forceProcessKey(processInfoKey);
		Attribute elementsRootAttr = ConnectorTransportItemHelper.getAttributeFromRegistry(session, "reddot.idea.configuration.cms.elements");
		Attribute oldElement = BAO.Attribute().getChildByNameNoEx(elementsRootAttr, managementServerElementName);

		if (!overwrite && oldElement != null) {
			processInfo.addToReport(reportLine + " - not overwritten");
		} else {
			// The old child is removed before the new one is appended, so the old and the new
			// element are not both left under the root.
			if (oldElement != null) {
				BAO.Attribute().removeChild(elementsRootAttr, oldElement);
			}
			BAO.Attribute().appendChild(elementsRootAttr, currentElementAttr);
			// The whole elements root is written back, not just the one element.
			ConnectorTransportItemHelper.writeAttributeToRegistry(session, elementsRootAttr);
			processInfo.addToReport(reportLine);
		}
	// Returns null in every branch, so importObject marks the item finished after each insert.
	return result;
}

	public String getElementName() {
		return managementServerElementName;
	}

	/**
	 * Used as the prefix of every report line for this item, for example "managementserver : 'X'"
	 * followed by " - not overwritten".
	 */
	public String getReportLine() {
		String result = "managementserver : '" + managementServerElementName + "'";
		return result;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void handleInteractiveDialogResults(TransportItemContext context) {
		// The list model is removed from the context, so each set of dialog results is applied
		// once; its text-field keys are child attribute names such as url_smart_edit.
		ListComponentModel listModel = (ListComponentModel) context.remove("rde.trpackage.listComponentModel");
		Map textfieldValues = listModel.getTextfieldParams();
		Iterator iter = textfieldValues.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();
			String attrName = (String) entry.getKey();
			Attribute currentChild = BAO.Attribute().getAttributeByNameNoEx(currentElementAttr, attrName);
			if (currentChild != null) {
				String paramValue = (String) entry.getValue();
				// A null field value is stored as an empty string; keys with no matching child are
				// only traced and skipped.
				currentChild.setValue((paramValue != null) ? paramValue : "");
			} else {
				transport_packagesLogger.trace("interactive transport item import: attribute does not exist attrName={}", new Object[] { attrName });
			}
		}
	}

	@Override
	public String toString() {
		return "ManagementServerTransportItem{" +
				"managementServerElementName=" + managementServerElementName +
				'}';
	}

}
