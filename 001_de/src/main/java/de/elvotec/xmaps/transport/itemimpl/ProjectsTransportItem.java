package de.elvotec.xmaps.transport.itemimpl;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.xmaps.transport.AbstractTransportItem;
import de.elvotec.xmaps.transport.TransportItemContext;
import de.elvotec.xmaps.transport.TransportItemImportResult;
import de.elvotec.xmaps.transport.TransportPackageHelper;
import de.elvotec.xmaps.transport.gui.TransportItemDialogHelper;

import java.util.Arrays;

/**
 * A transport item that represents a set of projects.
 *
 */
@RevisionInfo(revision = "$Revision: 68321 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ProjectsTransportItem extends AbstractTransportItem {

    /** Serial version ID. */
    private static final long serialVersionUID = -4164994388019049336L;

    /** This transport item's type name. */
    public static final String TYPE_NAME = "projects";

    /** A helper for GUI-related operations. */
    private final TransportItemDialogHelper dialogHelper;

    /** ID's of top-level objects that are contained in this item. */
    private String[] projectIds;

    /** Data from the dialog. */
    private Attribute dialogData;

    /** Initializes helper methods and content of this item. */
    public ProjectsTransportItem() {
        // The resource key selects the localized texts for this item type.
        setResourceKey("trp-projects");
        dialogHelper = new ProjectsTransportItemDialogHelper();
    }

    /** @see de.elvotec.xmaps.transport.AbstractTransportItem#fromDialogData(de.elvotec.dbaccess.idea.bb.attr.Attribute) */
    @Override
    public void fromDialogData(Attribute dialogData) {
        // The raw dialog data is kept so it can be read back by getDialogData.
        super.fromDialogData(dialogData);
        this.dialogData = dialogData;
        // The project IDs come from the "projects" user attribute of the dialog data.
        projectIds = TransportPackageHelper.getUserAttributeValues(dialogData, "projects");
    }

    /** @see TransportItem#fromMetadata(Attribute) */
    @Override
    public void fromMetadata(Attribute metadataAttr) {
        // Metadata holds the dialog data as a "dialogData" child, so rebuilding from metadata
        // replays the dialog path.
        fromDialogData(BAO.Attribute().getChildByNameNoEx(metadataAttr, "dialogData"));
    }

    /**
     * Returns the projectIds.
     *
     * @return the projectIds
     */
    public String[] getProjectIds() {
        return projectIds;
    }

    /**
     * Returns the dialogData.
     *
     * @return the dialogData
     */
    public Attribute getDialogData() {
        return dialogData;
    }

    /** @see TransportItem#getDialogHelper() */
    @Override
    public TransportItemDialogHelper getDialogHelper() {
        return this.dialogHelper;
    }

    /** @see AbstractTransportItem#getTypeName() */
    @Override
    public String getTypeName() {
        return TYPE_NAME;
    }

    /** @see TransportItem#importObject(Session, Object, TransportItemContext) */
    @Override
    public TransportItemImportResult importObject(Session session, Object importObject, TransportItemContext context) {
        // This type imports nothing and always returns null.
        TransportItemImportResult result = null;
        return result;
    }

    /** @see AbstractTransportItem#getMetadata() */
    @Override
    public Attribute getMetadata() {
        Attribute result = super.getMetadata();
        return result;
    }

    /** @see AbstractTransportItem#toString() */
    @Override
    public String toString() {
        // Formats as "projects:[id1, id2]". projectIds stays null until fromDialogData has run.
        return TYPE_NAME + ":" + Arrays.asList(projectIds);
    }
}
