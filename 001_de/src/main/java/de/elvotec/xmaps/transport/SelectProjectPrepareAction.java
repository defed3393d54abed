/*
 * Prepares the single-choice project selection dialog. It collects every project name, sorts them
 * and lays them out as a one-column table. It stores that table, with the preselected name, in the
 * weblet session under the key that the result actions in this package clear afterwards. The
 * public execute(session, oldValue) copies its arguments into fields and then runs the no-argument
 * execute, which reads those fields, so they must be set first.
 */
package de.elvotec.xmaps.transport;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.xmaps.project.ProjectPropertyUtils;
import de.elvotec.xmaps.searchengine.indexingconnector.GenericItemSelectionData;
import de.elvotec.xmaps.transport.gui.WebletCallData;

import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class SelectProjectPrepareAction extends AbstractDialogHelperAction {
    private WebletSession session;
    private String oldValue;

    /**
     * @param session the weblet session
     * @param oldValue the project name to preselect
     * @return redirection statement
     */
    public WebletCallData execute(WebletSession session, String oldValue) {
        // Arguments are carried into execute() through fields, so two overlapping calls on one
        // instance would overwrite each other's values.
        this.session  = session;
        this.oldValue = oldValue;
        return (WebletCallData) execute();
    }

    @Override
    public Object execute() {
        String[][] selectableItems;
        String[] columnHeaders;
        GenericItemSelectionData selectionData;
        WebletCallData result;

        // The TreeSet sorts names in natural String order and drops duplicates, e.g. names [b, a,
        // b] become rows a, b.
        SortedSet projectNames = new TreeSet();
        projectNames.addAll(ProjectPropertyUtils.getProjectNames());

        // One row per distinct name, each a one-element array to match the single column header;
        // with no projects the table is empty.
        selectableItems = new String[projectNames.size()][];
        int i = 0;
        Iterator iter = projectNames.iterator();
        while (iter.hasNext()) {
            String name = (String) iter.next();
            String[] row = new String[1];
            row[0] = name;
            selectableItems[i] = row;
            i++;
        }

        columnHeaders = new String[1];
        columnHeaders[0] = "lblName";

        selectionData = new GenericItemSelectionData("wctSelectProjectsFromList",
                                                     "winPrjMenu", columnHeaders,
                                                     selectableItems,"RMW0004L");
        // oldValue marks which row the dialog shows as chosen.
        selectionData.setSelectedItem(oldValue);
        session.putValue("indexingtask.selectable_values",
                         selectionData);

        result = new WebletCallData(
                "iselect",
                "select item from list", true);
        return result;

    }

}
