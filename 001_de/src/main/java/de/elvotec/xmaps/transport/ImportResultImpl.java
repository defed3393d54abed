/*
 * Mutable holder for an import's status, action list model, current item type name and number of
 * imported items, read through the ImportResult getters. The setters are protected, so only
 * subclasses and classes in this package can fill it in.
 */
package de.elvotec.xmaps.transport;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.xmaps.transport.gui.ListComponentModel;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ImportResultImpl implements ImportResult {

    private static final long serialVersionUID = 4337692095401357891L;

    /**
     * Starts at 0, which is none of the ImportResult status constants, until setStatus is called.
     */
    private int status;
    private ListComponentModel actionListModel;
    private String currentItemTypeName;
    private int noOfImportedItems;

    @Override
    public int getStatus() {
        return status;
    }

    @Override
    public ListComponentModel getActionListModel() {
        return actionListModel;
    }

    @Override
    public String getCurrentItemTypeName() {
        return currentItemTypeName;
    }

    @Override
    public int getNoOfImportedItems() {
        return noOfImportedItems;
    }

    protected void setStatus(int status) {
        this.status = status;
    }

    protected void setActionListModel(ListComponentModel actionListModel) {
        this.actionListModel = actionListModel;
    }

    protected void setNoOfImportedItems(int noOfImportedItems) {
        this.noOfImportedItems = noOfImportedItems;
    }
}
