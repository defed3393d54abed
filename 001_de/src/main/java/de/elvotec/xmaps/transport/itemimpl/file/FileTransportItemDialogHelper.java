package de.elvotec.xmaps.transport.itemimpl.file;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.xmaps.transport.gui.TransportItemDialogHelper;

/**
 * The dialog definition for the FileTransport.
 */
@RevisionInfo(
    revision = "$Revision: 61735 $",
    name     = "$Name: 16.0.0.687_201612052302 $"
)
public class FileTransportItemDialogHelper extends TransportItemDialogHelper {
    
    private static final long serialVersionUID = 1L;

    /**
     * Get the dialog definition for file transport items.
     *
     * @return Returns the value
     */
    @Override
    public String[][] getDialogDefinition() {
        // The shared constant array is returned, not a copy, so every file item uses the same
        // definition.
        return FileTransportItemConstants.FILE_ITEM_DIALOG;
    }
}
