/*
 * Prepares the multiple-selection project dialog. It sorts all project names, marks the names
 * passed as oldValue as selected, and stores both in a ListSelectionValues object in the session.
 * SelectProjectsProcessResultAction later removes that object under the same key to read the
 * choice. The varargs execute stores its arguments in fields before the no-argument execute runs.
 */
package de.elvotec.xmaps.transport;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.xmaps.project.ProjectPropertyUtils;
import de.elvotec.xmaps.searchengine.indexingconnector.ListSelectionValues;
import de.elvotec.xmaps.transport.gui.WebletCallData;

import edu.emory.mathcs.backport.java.util.Arrays;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

@RevisionInfo(revision = "$Revision: 68069 $", name = "$Name: 16.0.0.687_201612052302 $")
public class SelectProjectsPrepareAction extends AbstractDialogHelperAction {
    private WebletSession session;
    private String[] oldValue;

    /**
     * @param session the weblet session
     * @param oldValue the project names to preselect
     * @return redirection statement
     */
    public WebletCallData execute(WebletSession session, String... oldValue) {
        this.session = session;
        this.oldValue = oldValue;
        return execute();
    }

    @Override
    public WebletCallData execute() {
        
        // The TreeSet sorts and deduplicates the names before they are copied into the list the
        // dialog shows.
        Set<String> projectNames = new TreeSet<String>(ProjectPropertyUtils.getProjectNames());
        // The set drops repeated preselected names; names that are not among the projects are not
        // filtered out here.
        Set<String> selectedValues = new HashSet<String>(Arrays.asList(oldValue));
        ListSelectionValues data = new ListSelectionValues(new ArrayList<String>(projectNames), selectedValues, true, 
                                        "winPrjMenu", "wctSelectProjectsFromList", "RMW0004L");
        session.putValue("rde.selectionweblet.list.selection.values", data);
        
        WebletCallData result = new WebletCallData(
                "iselect",
                "multiple selection list", true);
        return result;
    }
    

}
