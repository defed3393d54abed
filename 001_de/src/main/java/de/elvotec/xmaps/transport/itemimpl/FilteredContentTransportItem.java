/*
 * Carries a content transport item whose selection is described by a content filter (name, type,
 * status, description, group, and appearance and creation date bounds), plus a target project and
 * import options. fromDialogData copies these values from a dialog attribute tree into fields.
 * getMetadata writes them back under a "dialogData" child of the superclass metadata, and
 * fromMetadata feeds that child into fromDialogData again, so the two must use the same names.
 * getMetadata also looks up the final and the draft content stored under the filter name and
 * records their URNs as extra data. Import and export are left entirely to ContentTransportItem.
 */
package de.elvotec.xmaps.transport.itemimpl;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.db.access.controller.ControllerFactory;
import de.elvotec.db.access.controller.project.content.ContentController;
import de.elvotec.db.access.manager.project.content.ContentStatus;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.discovery.SingletonEnum;
import de.elvotec.xmaps.transport.TransportItemContext;
import de.elvotec.xmaps.transport.TransportItemImportResult;
import de.elvotec.xmaps.transport.TransportPackageHelper;
import de.elvotec.xmaps.transport.gui.TransportItemDialogHelper;

@RevisionInfo(revision = "$Revision: 68093 $", name = "$Name: 16.0.0.687_201612052302 $")
public class FilteredContentTransportItem extends ContentTransportItem {

    private static final long serialVersionUID = 4721824595812345561L;

    /**
     * Filter values stay as the raw dialog strings. The date bounds are parsed only when
     * FilteredContentTransportItemHelper.buildQuery reads the metadata written by getMetadata, and
     * it treats them as epoch milliseconds.
     */
    private String contentFilterSummary;
    private String contentFilterType;
    private String contentFilterStatus;
    private String contentFilterName;
    private String contentFilterDescription;
    private String contentFilterGroup;
    private String contentFilterValidateFrom;
    private String contentFilterValidateTo;
    private String contentFilterCreateFrom;
    private String contentFilterCreateTo;
    private static final Logger transport_packagesLogger = LoggerFactory.getLogger(LoggerConstants.TRANSPORT_PACKAGES);

    /**
     * Assigned to typeControll before each superclass call and returned by getTypeName.
     */
    public static final String TYPE_NAME = "filteredcontent";

    /**
     * Reads each value by its child name. These names must match exactly the names getMetadata
     * writes, because fromMetadata passes the written "dialogData" child straight back into this
     * method.
     */
    @Override
    public void fromDialogData(Attribute itemAttr) {
        // Assigned before super.fromDialogData, so the superclass code already sees this item's
        // type name in typeControll.
        typeControll = TYPE_NAME;
        super.fromDialogData(itemAttr);
        project = TransportPackageHelper.getUserAttributeValue(itemAttr, "project");
        contentFilterSummary = TransportPackageHelper.getUserAttributeValue(itemAttr, "contentFilterSummary");
        defaultImportBehaviour = TransportPackageHelper.getUserAttributeValue(itemAttr, "contentGroupImportBehaviour");
        // The flag is stored as text, and isPositive turns it into a boolean. getMetadata writes
        // it back with Boolean.toString, as "true" or "false".
        notImportIfContentExists = BasicStringTool.isPositive(TransportPackageHelper.getUserAttributeValue(itemAttr, "doNotImportIfContentExists"));

        contentFilterType = TransportPackageHelper.getUserAttributeValue(itemAttr, "contentFilterType");
        contentFilterStatus = TransportPackageHelper.getUserAttributeValue(itemAttr, "contentFilterStatus");
        contentFilterName = TransportPackageHelper.getUserAttributeValue(itemAttr, "contentFilterName");
        contentFilterDescription = TransportPackageHelper.getUserAttributeValue(itemAttr, "contentFilterDescription");
        contentFilterGroup = TransportPackageHelper.getUserAttributeValue(itemAttr, "contentFilterGroup");
        contentFilterValidateFrom = TransportPackageHelper.getUserAttributeValue(itemAttr, "contentFilterValidateFrom");
        contentFilterValidateTo = TransportPackageHelper.getUserAttributeValue(itemAttr, "contentFilterValidateTo");
        contentFilterCreateFrom = TransportPackageHelper.getUserAttributeValue(itemAttr, "contentFilterCreateFrom");
        contentFilterCreateTo = TransportPackageHelper.getUserAttributeValue(itemAttr, "contentFilterCreateTo");
    }

    /**
     * Passes only the "dialogData" child of metadata produced by getMetadata on to fromDialogData.
     */
    @Override
    public void fromMetadata(Attribute metadataAttr) {
        Attribute dialogDataAttr = BAO.Attribute().getChildByNameNoEx(metadataAttr, "dialogData");
        fromDialogData(dialogDataAttr);
    }

    /**
     * Builds the superclass metadata, then adds a "dialogData" child holding every dialog value,
     * then tries to add the URNs of the content named by the filter.
     */
    @Override
    public Attribute getMetadata() {
        typeControll = TYPE_NAME;
        Attribute result = super.getMetadata();
        Attribute dialogDataAttr = BAO.Attribute().newAttribute("dialogData");
        BAO.Attribute().appendChild(result, dialogDataAttr);
        BAO.Attribute().appendChild(dialogDataAttr, BAO.Attribute().newAttribute("contentFilterSummary", contentFilterSummary));

        BAO.Attribute().appendChild(dialogDataAttr, BAO.Attribute().newAttribute("contentFilterType", contentFilterType));
        BAO.Attribute().appendChild(dialogDataAttr, BAO.Attribute().newAttribute("contentFilterStatus", contentFilterStatus));
        BAO.Attribute().appendChild(dialogDataAttr, BAO.Attribute().newAttribute("contentFilterName", contentFilterName));
        BAO.Attribute().appendChild(dialogDataAttr, BAO.Attribute().newAttribute("contentFilterDescription", contentFilterDescription));
        // A null group produces no child at all, so buildQuery later finds no group and sets no
        // group path. The other values are appended even when they are null.
        if (contentFilterGroup != null) {
            BAO.Attribute().appendChild(dialogDataAttr, BAO.Attribute().newAttribute("contentFilterGroup", contentFilterGroup));
        }
        BAO.Attribute().appendChild(dialogDataAttr, BAO.Attribute().newAttribute("contentFilterValidateFrom", contentFilterValidateFrom));
        BAO.Attribute().appendChild(dialogDataAttr, BAO.Attribute().newAttribute("contentFilterValidateTo", contentFilterValidateTo));
        BAO.Attribute().appendChild(dialogDataAttr, BAO.Attribute().newAttribute("contentFilterCreateFrom", contentFilterCreateFrom));
        BAO.Attribute().appendChild(dialogDataAttr, BAO.Attribute().newAttribute("contentFilterCreateTo", contentFilterCreateTo));

        BAO.Attribute().appendChild(dialogDataAttr, BAO.Attribute().newAttribute("project", project));
        BAO.Attribute().appendChild(dialogDataAttr, BAO.Attribute().newAttribute("contentGroupImportBehaviour", defaultImportBehaviour));
        BAO.Attribute().appendChild(dialogDataAttr, BAO.Attribute().newAttribute("doNotImportIfContentExists", Boolean.toString(notImportIfContentExists)));

        // Add the URNs of the final and draft content to the 'ExtraData' section
        ContentController contentController = ControllerFactory.getContentController(DBIdent.getProject(project));
        // Both reads look up the content by contentFilterName with null as the first argument, and
        // differ only in status: FINALONLY versus DRAFTONLY. If any step throws, the catch below
        // logs it, and the metadata is returned without whichever URN entries were not yet
        // appended.
        try {
            // read final content
            StandardContent finalContent = 
					contentController.readContent(null, contentFilterName, ContentStatus.FINALONLY);

            // read draft content
            StandardContent draftContent = 
					contentController.readContent(null, contentFilterName, ContentStatus.DRAFTONLY);

            String finalContentURN = getObjectURN(finalContent);
            String draftContentURN = getObjectURN(draftContent);
			
			// Each URN is added only when getObjectURN returns non-null, so one status can be
			// recorded without the other.
			Attribute extAttr = getExtraDataAttribute(result);
			if(finalContentURN != null) {
				BAO.Attribute().appendChild(extAttr,
						BAO.Attribute().newAttribute("finalContentURN", finalContentURN));
			}
			if(draftContentURN != null) {
				BAO.Attribute().appendChild(extAttr,
						BAO.Attribute().newAttribute("draftContentURN", draftContentURN));
			}

        } catch (Exception e) {
            // The failure is logged at info level only, and the caller still receives the metadata
            // with its dialogData child complete.
            transport_packagesLogger.info("Exception while getting content to create transport item metadata, content={}:{}", e, new Object[]{project, contentFilterName});
        }

        return result;
    }

    @Override
    public TransportItemDialogHelper getDialogHelper() {
        return new FilteredContentTransportItemDialogHelper();
    }

    @Override
    public String getTypeName() {
        return TYPE_NAME;
    }

    /**
     * Delegates to ContentTransportItem; the filter fields add nothing to import here.
     */
    @Override
    public TransportItemImportResult importObject(Session session, Object importObject, TransportItemContext context) {
        TransportItemImportResult result = super.importObject(session, importObject, context);
        return result;
    }

    @Override
    public void exportItem(Session session, TransportItemContext context, SingletonEnum strategyFactoryId) {

        super.exportItem(session, context, strategyFactoryId);

    }

    /**
     * Checks that the database of the project named by project exists. If it does not, the item is
     * marked finished and false is returned. The failure message names the project and is passed
     * along with the context's process-info key.
     */
    public boolean checkDatabaseExists(Session session, TransportItemContext context) {
        boolean result = true;

        if (!databaseExists(session, project, context.getProcessInfoKey(), "Project '" + project + "' for import filtered content not exists")) {
            result = false;
            setFinished(true);
        }

        return result;

    }
}
