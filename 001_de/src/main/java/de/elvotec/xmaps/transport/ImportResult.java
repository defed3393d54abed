package de.elvotec.xmaps.transport;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.xmaps.transport.gui.ListComponentModel;

import java.io.Serializable;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public interface ImportResult extends Serializable {

    /**
     * The codes start at 1, so a status left at 0 matches none of them.
     */
    public static final int STATUS_IMPORT_FINISHED = 1;
    public static final int STATUS_IMPORT_CANCELLED = 2;
    public static final int STATUS_INTERACTIVE_IMPORT = 3;

    /**
     *
     * @return one of {@linkplain #STATUS_IMPORT_FINISHED}, {@linkplain #STATUS_IMPORT_CANCELLED}, {@linkplain #STATUS_INTERACTIVE_IMPORT}
     */
    public int getStatus();

    /**
     * List model of the actions for the interactive step; it may be null.
     */
    public ListComponentModel getActionListModel();

    /**
     * The name of the current item.
     */
    public String getCurrentItemTypeName();

    /**
     * The index of the item currently processed.
     */
    public int getNoOfImportedItems();
}
