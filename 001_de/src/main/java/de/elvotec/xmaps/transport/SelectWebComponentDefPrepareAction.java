/*
 * Prepares a single-choice dialog that lists the web component definitions of a project. It uses
 * the given project id or falls back to the default project, then loads the webcomponentsdef
 * attribute. The names of that attribute's children become a one-column table. The table and the
 * preselected name go into the session under the same key the other list-selection actions use,
 * and the returned call data points to the selection weblet. All inputs arrive through the
 * constructor. Any exception is logged and leaves the result null.
 */
package de.elvotec.xmaps.transport;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.xmaps.project.ProjectPropertyUtils;
import de.elvotec.xmaps.searchengine.indexingconnector.GenericItemSelectionData;
import de.elvotec.xmaps.transport.gui.WebletCallData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class SelectWebComponentDefPrepareAction extends AbstractDialogHelperAction {
    private static Logger transport_packagesLogger = LoggerFactory.getLogger(LoggerConstants.TRANSPORT_PACKAGES);
    private Session session;
    private String projectId;
    private String oldValue;

    public SelectWebComponentDefPrepareAction(Session session, String projectId, String oldValue) {
        this.session = session;
        this.projectId = projectId;
        this.oldValue = oldValue;
    }

    @Override
    public Object execute() {
        WebletCallData result = null;
        try {
            String currentPrjId = null;
            // Both null and an empty projectId select the default project, e.g. "" falls back to
            // getDefaultProject().
            if (projectId != null && projectId.length() != 0) {
                currentPrjId = projectId;
            } else {
                currentPrjId = ProjectPropertyUtils.getDefaultProject();
            }

            // Called only for its effect; the returned instance is not used.
            TransportPackageHelper.getBaseInstance();

            Attribute webComponentsDef = TransportPackageHelper.getAttributeFromDb(session, "webcomponentsdef",
                    "webcomponentsdef", currentPrjId);

            // get name of every existing component definition
            final List ruleNames = new ArrayList();
            // Names keep the child iterator's order: unlike the project lists they are not sorted,
            // and duplicates stay.
            for (Iterator iter = BAO.Attribute().getChildIterator(webComponentsDef); iter.hasNext();) {
                Attribute defAttr = (Attribute) iter.next();
                ruleNames.add(defAttr.getName());
            }

            int i;
            String[][] selectableItems;
            String[] columnHeaders;
            GenericItemSelectionData selectionData;

            // Builds one single-cell row per name, matching the single column header.
            selectableItems = new String[ruleNames.size()][];
            i = 0;
            for (Iterator iter = ruleNames.iterator(); iter.hasNext();) {
                String name = (String) iter.next();
                String[] row = new String[1];
                row[0] = name;
                selectableItems[i] = row;
                i++;
            }

            columnHeaders = new String[1];
            columnHeaders[0] = "lblName";

            selectionData = new GenericItemSelectionData("wctSelectWebComponentDefinition", "webcomp-winTitleList",
                    columnHeaders, selectableItems, "TPW0014L");

            // mark selected component definition
            selectionData.setSelectedItem(oldValue);

            // This key is the one the matching process-result action removes when the dialog
            // returns.
            session.putValue("indexingtask.selectable_values", selectionData);

            result = new WebletCallData("iselect", "select item from list",
                    true);
        } catch (Exception e) {
            // The exception is logged at info level and not rethrown, so callers must handle a
            // null return.
            transport_packagesLogger.info("Unexpected exception while preparing web component definition selection", e);
        }
        return result;
    }

}
