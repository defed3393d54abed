/*
 * Reads the user's choice back from the multiple-selection dialog. It removes the
 * ListSelectionValues object that SelectProjectsPrepareAction stored in the session and copies its
 * selected set into an array, or returns null when that set is null.
 */
package de.elvotec.xmaps.transport;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.xmaps.searchengine.indexingconnector.ListSelectionValues;

import java.util.Set;

@RevisionInfo(revision = "$Revision: 68069 $", name = "$Name: 16.0.0.687_201612052302 $")
public class SelectProjectsProcessResultAction extends AbstractDialogHelperAction {
    private WebletSession session;

    /**
     * @param session the weblet session
     * @return the selected items or <code>null</code> if no items were selected 
     */
    public String[] execute(WebletSession session) {
        this.session = session;
        return execute();
    }

    @Override
    public String[] execute() {
        String[] result = null;

        // Removing instead of only reading clears the session entry, so the data is consumed once
        // per dialog round trip.
        final ListSelectionValues sessionData = (ListSelectionValues) session.removeValue("rde.selectionweblet.list.selection.values");
        if (sessionData.getSelectedValues() != null) {
            final Set<String> selectedValues = sessionData.getSelectedValues();
            // The array order is the iteration order of the set held by ListSelectionValues.
            result = selectedValues.toArray(new String[selectedValues.size()]);
        }
        
        return result;
    }

}
