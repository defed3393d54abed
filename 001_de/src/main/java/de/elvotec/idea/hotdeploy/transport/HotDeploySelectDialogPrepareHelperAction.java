package de.elvotec.idea.hotdeploy.transport;

import com.weldero.deliveryserver.hotdeploy.model.HotDeploymentConfig;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.xmaps.searchengine.indexingconnector.GenericItemSelectionData;
import de.elvotec.xmaps.transport.AbstractDialogHelperAction;
import de.elvotec.xmaps.transport.gui.WebletCallData;

import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Helper action that prepares the view to smartly present all possible HotDeploy Configurations.
 *
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class HotDeploySelectDialogPrepareHelperAction extends AbstractDialogHelperAction {

    /**
     * logger for this class
     */
    private static Logger logger = LoggerFactory.getLogger(LoggerConstants.TRANSPORT_PACKAGES);

    /**
     * session instance specified in execute(...).
     */
    Session session;
    /**
     * old attribute value specified in execute(...).
     */
    String oldValue;

    /**
     * 
     * @param aSession
     *            instance to ReddotLive session.
     * @param currentAttrValue
     *            current value of the attribute
     * @return WebletCallData instance.
     */
    public WebletCallData execute(WebletSession aSession, String currentAttrValue) {
        // Stored in fields because the no-argument execute() reads them, so this call is not safe
        // to share between concurrent requests on one instance.
        this.session = aSession;
        this.oldValue = currentAttrValue;
        return (WebletCallData) execute();
    }

    @Override
    public Object execute() {

        /*
         * collect HotDeploy Configurations:
         */

        // gather all distinct HotDeploy Aliases:
        SortedSet hotDeploymentAliases = new TreeSet();

        // retrieve all hot deployment configurations:
        IoletRequest req = new IoletRequestImpl(IoletCache.IoletAlias.IHOTD, "GetHotDeploymentConfigs", null);
        // Any failure fetching or reading the configs, including a null list or a non-config
        // element, is only logged; the dialog then opens with whatever names were gathered,
        // possibly none.
        try {
            IoletResponse resp = session.executeIoletRequest(req);
            List configs = (List) resp.getValue();
            Iterator it = configs.iterator();
            while (it.hasNext()) {
                HotDeploymentConfig config = (HotDeploymentConfig) it.next();
                // The TreeSet drops duplicate names and keeps them sorted, so the list shows each
                // configuration once in name order.
                hotDeploymentAliases.add(config.getName());
            }
        } catch (Exception e) {
            logger.warn("Exception thrown trying to obtain list of HotDeploy Configurations", e);
        }

        // create aliases list for selecting:
        String[][] selectableItems = new String[hotDeploymentAliases.size()][];
        // Fills one single-column row per name, matching the one header below; e.g. names
        // {"a","b"} give {{"a"},{"b"}}.
        int i = 0;
        Iterator iter = hotDeploymentAliases.iterator();
        while (iter.hasNext()) {
            selectableItems[i] = new String[] {(String) iter.next()};
            i++;
        }

        /*
         * initialize as data container for selectable items:
         */

        // column headers - 1 column: HotDeploy Configuration Name:
        String[] columnHeaders = new String[] {"lblName"};

        /*
         * init selection list - show currently selected item:
         */

        GenericItemSelectionData selectionData = new GenericItemSelectionData("wctSelectHotDeploymentPointFromList", "winHDPMenu", columnHeaders, selectableItems, "HDL0009L");

        // Marks the current attribute value as selected so the dialog opens on it.
        selectionData.setSelectedItem(oldValue);
        // The process action removes this same session key, so both must keep the key name in
        // step.
        session.putValue("indexingtask.selectable_values", selectionData);

        /*
         * prepare dialog:
         */

        WebletCallData result = new WebletCallData("iselect", "select item from list", true);
        return result;
    }
}
