package de.elvotec.xmaps.transport.itemimpl;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.ReflectionHelper;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.DAO;
import de.elvotec.dbaccess.helper.imex.DBXmlImEx;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.dbaccess.xmaps.content.group.ContentGroup;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.div.BuildNumber;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.util.DOMHelper;
import de.elvotec.idea.util.ExportImportHelper;
import de.elvotec.idea.util.i18n.CisResourceBundle;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.xmaps.db.SwapPathHelper;
import de.elvotec.xmaps.db.SwapPathMapping;
import de.elvotec.xmaps.project.ProjectPropertyUtils;
import de.elvotec.xmaps.transport.ContentGroupTraversalCallback;
import de.elvotec.xmaps.transport.InputHandler;
import de.elvotec.xmaps.transport.TransportItemContext;
import de.elvotec.xmaps.transport.TransportPackageImExHelper;
import de.elvotec.xmaps.transport.gui.ListComponentModel;
import de.elvotec.xmaps.transport.gui.ListComponentRowData;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Helper methods to import / export transport packages for contents.
 */

@RevisionInfo(revision = "$Revision: 68093 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ContentTransportPackageImExHelper extends TransportPackageImExHelper {
    private static final Logger logger = LoggerFactory.getLogger(LoggerConstants.TRANSPORT_PACKAGES);

    private ContentTransportPackageImExHelper() {
    }

    public static Document getContentMetadataExportXml(Session session, StandardContent finalContent, StandardContent draftContent, Map<String, DAO> externalContents,
            boolean decrypted) {

        // The root element is rde-xmaps:content. It holds a final child and/or a draft child, in
        // that order, and either one is left out when its content is null.
        Document result = DOMHelper.newDocumentNS("http://www.elvotec.de/rde/ns/xmaps", "rde-xmaps:content");
        Element xmapsContentElem = result.getDocumentElement();

        if (finalContent != null) {
            Element finalContentElement = getContentMetadataExportElement(result, finalContent, externalContents, decrypted);
            xmapsContentElem.appendChild(finalContentElement);
        }

        if (draftContent != null) {
            Element draftContentElement = getContentMetadataExportElement(result, draftContent, externalContents, decrypted);
            xmapsContentElem.appendChild(draftContentElement);
        }
        // The export version is stamped on the root so an import can tell which format it is
        // reading.
        result.getDocumentElement().setAttribute("version", BuildNumber.getVERSION_OF_EXPORT());
        return result;
    }

    public static Element getContentMetadataExportElement(Document document, StandardContent content, Map<String, DAO> externalContents, boolean decrypted) {
        DBXmlImEx externalizer = new DBXmlImEx();
        externalizer.setExportDecrypted(decrypted);
        // Records the content path and its status, "final" or "draft", for the external content
        // references that the externalizer collects.
        externalizer.setExternalContentInfo(BAO.StandardContent().getFullPath(content), content.getFinalStatus() ? "final" : "draft");
        Element standardContentElem = externalizer.toXml(content, document);
        String tagName;
        if (content.getFinalStatus()) {
            tagName = "rde-xmaps:final";
        } else {
            tagName = "rde-xmaps:draft";
        }
        Element result = DOMHelper.createElementWithChildNS(document, "http://www.elvotec.de/rde/ns/xmaps", tagName, standardContentElem);
        Map<String, DAO> currentExternalContents = externalizer.getExternalContentMap();
        // Merges this content's external references into the map the caller passes in, so one map
        // can gather the references from both final and draft. Entries with the same key are
        // overwritten by the later content.
        if (currentExternalContents != null) {
            externalContents.putAll(currentExternalContents);
        }
        return result;
    }

    /**
     * Visits the group before its children, depth first. A false from the callback stops the whole
     * traversal, not only the current subtree, and that false is passed back up to every caller.
     */
    public static boolean preOrderContentGroupTraversal(Session session, ContentGroup group, ContentGroupTraversalCallback callback) {
        boolean continueProcessing = callback.process(session, group);
        if (continueProcessing) {
            Iterator<ContentGroup> iter = BAO.ContentGroup().childGroupIterator(group);
            while (iter.hasNext()) {
                ContentGroup childGroup = iter.next();
                continueProcessing = preOrderContentGroupTraversal(session, childGroup, callback);
                if (continueProcessing == false) {
                    break;
                }
            }
        }
        return continueProcessing;
    }

    public static ContentGroup getContentGroup(InputHandler inputHandler, String groupDataPrefix, String groupDataXmlPath) {
        ContentGroup result = null;
        InputStream in = null;

        try {
            in = inputHandler.getInputStream(groupDataPrefix + groupDataXmlPath);
            String metadataXml = IOUtils.toString(in, "UTF-8");
            Document doc = ExportImportHelper.getDocumentFromString(metadataXml);
            DBXmlImEx externalizer = new DBXmlImEx();
            // This new group is replaced on the next line by the one read from the XML. It is kept
            // only if fromXml throws first.
            result = BAO.ContentGroup().newContentGroup();
            result = (ContentGroup) externalizer.fromXml(doc.getDocumentElement());
        } catch (Exception e) {
            // Any read or parse failure is logged at info level. The group returned may then be
            // null or the empty group created above.
            logger.info("Unexpected exception while restoring content group, groupData={}", e, groupDataXmlPath);
            return result;
        } finally {
            // Closes the stream on every path, including the early return in the catch block.
            IOUtils.closeQuietly(in);
        }

        return result;
    }

    /**
     * This checks if interactive swapPathMapping is necessary for the given projectId and swapPathMappings. If the given projectId does not define the same aliases for swapping paths
     * as in the transport package, then we need an interactive mapping (otherwise no mapping is possible because mapping is done based on alias name).
     * 
     * @param session
     * @param projectId
     * @param swapPathMappings
     * @return true if an interactive swap path mapping is required
     */
    public static boolean doInteractiveSwapPathMapping(Session session, String projectId, List<SwapPathMapping> swapPathMappings) {
        boolean result = false;
        // A null or empty mapping list never needs interactive mapping.
        if (swapPathMappings != null && swapPathMappings.isEmpty() == false) {
            Set<String> importPathAliases = new HashSet<String>();
            for (SwapPathMapping currentMapping : swapPathMappings) {
                importPathAliases.add(currentMapping.getSourceAlias());
            }

            // now check which of the defined aliases in the swap path mappings are missing in the project
            Map<Integer, String[]> projectSwapMappings = ProjectPropertyUtils.getSwapPathsAndAlias(projectId, true);
            Set<String> projectPathAliases = new HashSet<String>();
            Iterator<String[]> iter = projectSwapMappings.values().iterator();
            while (iter.hasNext()) {
                String[] entry = iter.next();
                // Only the alias (element 0) is compared. Aliases are matched by name, not by
                // path.
                projectPathAliases.add(entry[0]);
            }
            // What is left are the package aliases the project does not define. One such alias is
            // enough to need interactive mapping.
            importPathAliases.removeAll(projectPathAliases);
            // if we stay with aliases which are missing in the project, then we have to do interactive swap path mapping
            result = !importPathAliases.isEmpty();
        }

        return result;
    }

    public static ListComponentModel createSwapPathAssignmentImportActions(Session session, String projectId, List<SwapPathMapping> swapPathMappings) {
        CisResourceBundle rsrc = session.getResourceBundle();
        // Column 0 shows the package's "alias=path". Column 1 holds a select box for the project
        // path to assign.
        ListComponentModel result = new ListComponentModel(rsrc.get("hflPathswapping"), new String[] { "hflSource", "hflDestination" });
        result.setOkButtonEnabled(true);
        for (SwapPathMapping currentMapping : swapPathMappings) {
            ListComponentRowData.ListComponentCellData[][] columnData = new ListComponentRowData.ListComponentCellData[2][];
            // first column is used for the data
            ListComponentRowData.ListComponentCellData cellData = new ListComponentRowData.ListComponentCellData(currentMapping.getSourceAlias() + "="
                    + currentMapping.getSourcePath(), null, false);
            columnData[0] = new ListComponentRowData.ListComponentCellData[] { cellData };
            // second column (1) is used for the input form elements
            Map<Integer, String[]> projectSwapMappings = ProjectPropertyUtils.getSwapPathsAndAlias(projectId, true);
            // ID 0 stands for the repository root, which is offered in every select box.
            projectSwapMappings.put(0, new String[] { rsrc.get("lblLsRepository"), null });
            Map<String, Integer> alias2IDProjectSwapMappings = SwapPathHelper.mapAlias2ID(projectSwapMappings);
            Set<String> aliasesOfProject = alias2IDProjectSwapMappings.keySet();
            // if there is no project swap path mapping for the alias found in this mapping item, then offer to create a new mapping
            boolean createNewPathOption = false;
            if (aliasesOfProject.contains(currentMapping.getSourceAlias()) == false) {
                // -1 is the "create new" option. assignSwapPaths reads -1 as a request to create
                // the path in the project.
                projectSwapMappings.put(-1, new String[] { rsrc.get("hflImexCreateContentPathDefs"), null });
                createNewPathOption = true;
            }
            Set<Map.Entry<Integer, String[]>> aliasAndPathOrderedByID = SwapPathHelper.getAliasAndPathOrderedByID(projectSwapMappings);
            ListComponentRowData.SelectboxCellData selectboxCellData = new ListComponentRowData.SelectboxCellData(session, "swapPathSelect_" + currentMapping.getSourceID());
            Iterator<Map.Entry<Integer, String[]>> iterator = aliasAndPathOrderedByID.iterator();
            while (iterator.hasNext()) {
                Map.Entry<Integer, String[]> entry = iterator.next();
                Integer pathID = entry.getKey();
                String[] aliasAndPath = entry.getValue();
                // An alias with no path is shown bare, for example "root"; otherwise it is shown
                // as "alias=path".
                String displayValue = aliasAndPath[0] + (aliasAndPath[1] != null ? ("=" + aliasAndPath[1]) : "");
                // A row whose destination ID already matches a project path starts with that path
                // selected.
                boolean selected = currentMapping.getDestID() == pathID.intValue();
                // When the root (0) is also preselected, two options in the box may be marked
                // selected.
                if (pathID.intValue() == 0 && createNewPathOption == true) {
                    // Preselect the repository root when a new mapping can be created.
                    selected = true;
                }
                selectboxCellData.addOption(pathID.toString(), displayValue, selected);
            }
            columnData[1] = new ListComponentRowData.ListComponentCellData[] { selectboxCellData };
            ListComponentRowData rowData = new ListComponentRowData(columnData);
            result.addRowData(rowData);

        }

        return result;
    }

    public static void assignSwapPaths(Session session, TransportItemContext context, String projectId, List<SwapPathMapping> swapPathMappings) {
        // now fill the sourceDestMapping with values from the selection ListComponents
        Map<Integer, Integer> swapPathIDs = ReflectionHelper.cast(context.get("rde.trpackage.swapPathIDMapping"));
        ListComponentModel listModel = ReflectionHelper.cast(context.get("rde.trpackage.listComponentModel"));
        Map<String, String> selectboxParams = listModel.getSelectboxParams();

        // we need to maintain a list of mappings to "create new" so that we can forward them, later
        List<SwapPathMapping> createNewMappings = new ArrayList<SwapPathMapping>();
        // the selectboxparams always have to contain the selection
        Iterator<Map.Entry<String, String>> iter = selectboxParams.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, String> entry = iter.next();
            String selectboxName = entry.getKey();
            int index = selectboxName.lastIndexOf('_');
            String sourceIDStr = selectboxName.substring(index + 1);
            // The suffix after the last '_' is the source ID that
            // createSwapPathAssignmentImportActions put into the select box name
            // "swapPathSelect_<sourceID>". A name or value that is not an integer throws
            // NumberFormatException, and nothing here catches it.
            int sourceID = Integer.parseInt(sourceIDStr);
            String newDestIDStr = entry.getValue();
            int destID = Integer.parseInt(newDestIDStr);
            // if the DestID is "-1" then we have to mark this mapping to "create new"!
            if (destID == -1) {
                for (SwapPathMapping pathMapping : swapPathMappings) {
                    if (pathMapping.getSourceID() == sourceID) {
                        // to indicate "create new" we virtually assign to a non existing id (currently 0 is the root, so that is not good for "createNew"!
                        // Use "-1" instead.)
                        pathMapping.setDestID(-1);
                        createNewMappings.add(pathMapping);
                    }
                }
            }
            // Every selection is recorded, even -1. For "create new" rows the -1 stays in
            // swapPathIDs unless the later lookup below overwrites it.
            swapPathIDs.put(sourceID, destID);
        }

        // Now we have to create the new swap path mappings AND we have to "correct" the target id of each according mapping
        IoletRequest ioletRequest = new IoletRequestImpl(IoletCache.IoletAlias.XIMP, "CreateNewSwapPathMappings", projectId);
        // The request always goes out, even when createNewMappings is empty.
        ioletRequest.setParameter("swapmapping", new ArrayList<SwapPathMapping>(createNewMappings));
        try {
            session.handleRequest(ioletRequest);
            // now we have to correct the 'dest-id' attribute of the according mappings:
            Map<Integer, String[]> projectSwapMappings = ProjectPropertyUtils.getSwapPathsAndAlias(projectId, false);
            Map<String, Integer> alias2IDProjectSwapMappings = SwapPathHelper.mapAlias2ID(projectSwapMappings);
            for (SwapPathMapping pathMapping : createNewMappings) {
                // The new project path is found by the source alias. This assumes
                // CreateNewSwapPathMappings created the path under that same alias. If it did not,
                // get returns null, and null is stored as the destination ID.
                Integer destID = alias2IDProjectSwapMappings.get(pathMapping.getSourceAlias());
                swapPathIDs.put(pathMapping.getSourceID(), destID);
            }
        } catch (Exception e) {
            logger.info("", e);
        }

    }
}
