/*
 * Supplies a sorted single-column list of all project names for choosing one project, and holds
 * the chosen name. ProcessDynamentAction and PythonContentAction build their project parameters on
 * it.
 */
package de.elvotec.idea.bb.event.eventactions;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.event.SingleItemSelectionData;
import de.elvotec.util.Requestor;
import de.elvotec.xmaps.project.ProjectPropertyUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RevisionInfo(revision = "$Revision: 1.9 $", name = "$Name: 11.0.0.329_201201102318 $")
public class ProjectSelectionData implements SingleItemSelectionData {

    private static final String[] COLUMN_HEADERS = {"lblName"};
    private static final long serialVersionUID = 1L;
    /**
     * Null until setSelectedItem is called.
     */
    private String selectedProject;

    public ProjectSelectionData() {
    }

    public String getDialogTitle() {
        return "wctSelectProjectsFromList";
    }

    public String getListTitle() {
        return "winPrjMenu";
    }

    public String[] getColumnHeaders() {
        return COLUMN_HEADERS;
    }

    /**
     * Builds an n×1 table with one row per project name, matching the single entry in
     * COLUMN_HEADERS. Sorting uses String's natural, case-sensitive order, so names "b", "A", "a"
     * come out as "A", "a", "b".
     */
    public String[][] getSelectableItems(Requestor session) {
        List<String> projects = new ArrayList<String>();
        for (String name : ProjectPropertyUtils.getProjectNames()) {
            projects.add(name);
        }

        Collections.sort(projects);

        String[][] result = new String[projects.size()][1];
        for (int i = 0; i < projects.size(); i++) {
            result[i][0] = projects.get(i);
        }
        return result;
    }

    public void setSelectedItem(String selectedItem) {
        this.selectedProject = selectedItem;
    }

    public String getSelectedItem() {
        return selectedProject;
    }

    public String getHelpId() {
        return "RMW0004L";
    }
}
