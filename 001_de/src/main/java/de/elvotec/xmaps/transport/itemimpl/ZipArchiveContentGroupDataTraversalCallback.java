package de.elvotec.xmaps.transport.itemimpl;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.imex.DBXmlImEx;
import de.elvotec.dbaccess.xmaps.content.group.ContentGroup;
import de.elvotec.idea.apiutil.common.process.ProcessInfo;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.div.BuildNumber;
import de.elvotec.idea.util.DOMHelper;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.xmaps.transport.ContentGroupTraversalCallback;
import de.elvotec.xmaps.transport.OutputHandler;
import de.elvotec.xmaps.transport.TransportItemContext;
import de.elvotec.xmaps.transport.TransportPackageImExHelper;

import java.util.SortedSet;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Traverses the content group structure of the RDE repository, starting with a
 * given group and export the data of each group to a path of an XML.
 */
@RevisionInfo(revision = "$Revision: 68093 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ZipArchiveContentGroupDataTraversalCallback implements ContentGroupTraversalCallback {
    private final static Logger logger = LoggerFactory.getLogger(LoggerConstants.TRANSPORT_PACKAGES);
    private final OutputHandler outputHandler;
    private final String pathPrefix;
    private final TransportItemContext context;
    private final String projectId;
    private final SortedSet groupPaths;

    /**
     * Builds an instance of this.
     *
     * @param outputHandler
     *            the handler for the zip archive to write the metadata and the
     *            data to
     * @param pathPrefix
     *            prefix to add for all paths of group data inside the zip
     *            archive
     * @param context
     *            the context of the transport item creation
     * @param projectId
     *            the id of the project to export the content group data from
     * @param groupPaths
     *            set of paths of all exported groups
     */
    public ZipArchiveContentGroupDataTraversalCallback(OutputHandler outputHandler, String pathPrefix,
            TransportItemContext context, String projectId, SortedSet groupPaths) {
        this.outputHandler = outputHandler;
        // "data" is appended with no separator, so a prefix of "pkg/" yields "pkg/data" and a
        // group path "/a/b" is written as the entry "pkg/data/a/b.xml".
        this.pathPrefix = pathPrefix + "data";
        this.context = context;
        this.projectId = projectId;
        this.groupPaths = groupPaths;
    }

    @Override
    public boolean process(Session session, ContentGroup group) {
        // The process info is looked up again for every group, so a stop request set between two
        // groups is seen before the next group is written.
        String processInfoKey = context.getProcessInfoKey();
        ProcessInfo processInfo = session.forceProcessKey(processInfoKey);

        String reportLine = null;
        // The group path always gets a leading slash; that form is used both for the zip entry
        // name and for the value added to groupPaths.
        String groupPath = "/" + group.getPath();
        try {
            // Returning false ends the traversal.
            if (processInfo.getShallStop()) {
                // cancel this export
                return false;
            }

            reportLine = ContentTransportPackageHelper.getContentGroupInfoLine(projectId, groupPath);
            processInfo.setProgressDetail(reportLine);

            // write the XML export document
            String entryPath = pathPrefix + groupPath + ".xml";
            Document doc = DOMHelper.newDocument();
            DBXmlImEx externalizer = new DBXmlImEx();
            // Whether the group data is exported decrypted depends on the output handler's
            // encryption setting.
            externalizer.setExportDecrypted(TransportPackageImExHelper.isEncryptionEnabled(outputHandler));
            Element result = externalizer.toXml(group, doc);
            // The element returned by toXml must become the document root before namespaces and
            // the version attribute are added to it.
            doc.appendChild(result);
            DOMHelper.addRdeNamespaces(result);
            doc.getDocumentElement().setAttribute("version", BuildNumber.getVERSION_OF_EXPORT());
            String s = DOMHelper.prettyPrint(doc);
            outputHandler.write(entryPath, s, "UTF-8");

            processInfo.addToReport(reportLine);

            if (groupPaths != null) {
                // gather the paths of all exported groups
                groupPaths.add(groupPath);
            }
        } catch (Exception e) {
            logger.info("Unexpected exception while writing content group into zip archive, group={}", e,
                    new Object[] { groupPath });
            // If the exception is thrown before reportLine is assigned, this report line begins
            // with "null".
            processInfo.addToReport(reportLine + " - FAILED");
        }
        return true;
    }
}
