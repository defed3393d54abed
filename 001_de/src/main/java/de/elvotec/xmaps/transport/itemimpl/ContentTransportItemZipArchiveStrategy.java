/*
 * Writes one named content of a project, in its final and draft versions, into a transport package
 * and reads it back on import. On export, exportItem first checks that the project and the content
 * exist, recording a report line if not. It then writes the item metadata, and exportContent adds
 * a metadata XML entry plus one data entry per external text, XML or BLOB part. On import, the
 * single metadata XML under content/<entry>/metadata is located and parsed, and XmapsImporter
 * rebuilds the contents from the data entries, which are handed to the transport item. The context
 * carries shared state between items, such as the entry prefixes and a set of used swap types.
 */
package de.elvotec.xmaps.transport.itemimpl;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.db.access.controller.ControllerFactory;
import de.elvotec.db.access.controller.project.content.ContentController;
import de.elvotec.db.access.manager.project.content.ContentStatus;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.DAO;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.idea.blob.BLOB;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.dbaccess.xmaps.content.TextContentData;
import de.elvotec.dbaccess.xmaps.content.TextData;
import de.elvotec.dbaccess.xmaps.content.XmlContentData;
import de.elvotec.idea.apiutil.common.process.ProcessInfo;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.cache.blob.BlobStreamHandler;
import de.elvotec.idea.util.DOMHelper;
import de.elvotec.idea.util.ExportImportHelper;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.xmaps.db.XmapsImporter;
import de.elvotec.xmaps.transport.InputHandler;
import de.elvotec.xmaps.transport.OutputHandler;
import de.elvotec.xmaps.transport.TransportItem;
import de.elvotec.xmaps.transport.TransportItemContext;
import de.elvotec.xmaps.transport.TransportItemImportResult;
import de.elvotec.xmaps.transport.TransportItemStrategy;
import de.elvotec.xmaps.transport.TransportPackageImExHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.w3c.dom.Document;

@RevisionInfo(revision = "$Revision: 68093 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ContentTransportItemZipArchiveStrategy implements TransportItemStrategy {

    /**
     * Static and protected, so every instance and subclass logs to the transport-packages logger.
     */
    protected static Logger transport_packagesLogger = LoggerFactory.getLogger(LoggerConstants.TRANSPORT_PACKAGES);

    @Override
    public void exportItem(Session session, TransportItem transportItem, TransportItemContext context) {
        ContentTransportItem contentTransportItem = (ContentTransportItem) transportItem;
        String contentName = contentTransportItem.getContentName();
        String projectId = contentTransportItem.getProject();
        // Read from the context and prepended unchanged to every entry name this item writes.
        String zipEntryPrefix = (String) context.get("rde.trpackage.entryPrefix");
        try {
            OutputHandler outputHandler = context.getOutHandler();
            String processInfoKey = context.getProcessInfoKey();
            // Binds the session to the process info named by the context key. exportContent later
            // reads that same ProcessInfo to set progress and report lines.
            session.forceProcessKey(processInfoKey);
            String project = contentTransportItem.getProject();
            DBIdent indent = DBIdent.getProject(projectId);
            // A null ident means the project is unknown. This is reported as "project not exist"
            // and nothing is written.
            if (null != indent) {
                ContentController contentController = ControllerFactory.getContentController(DBIdent.getProject(projectId));
                // Final and draft are read separately and either may be null. The content counts
                // as missing only when both are null.
                StandardContent finalContent = contentController.readContent(session, contentName, ContentStatus.FINALONLY);
                StandardContent draftContent = contentController.readContent(session, contentName, ContentStatus.DRAFTONLY);
                if (finalContent == null && draftContent == null) {
                    String reportLine = contentTransportItem.getReportLine(projectId, contentName, "content not exist");
                    contentTransportItem.addToReport(session, reportLine, context, true);
                } else {
                    // The item metadata is written before any content entries.
                    ContentTransportPackageImExHelper.writeItemMetadata(transportItem, outputHandler, zipEntryPrefix);
                    exportContent(finalContent, draftContent, project, session, outputHandler, zipEntryPrefix, context);
                }
            } else {
                String reportLine = contentTransportItem.getReportLine(projectId, contentName, "project not exist");
                contentTransportItem.addToReport(session, reportLine, context, true);
            }
        } catch (Exception e) {
            transport_packagesLogger.info("Unexpected exception while writing a contentTransportItem in ZIP archive, content={}:{}", e, projectId, contentName);
            String reportLine = contentTransportItem.getReportLine(projectId, contentName, "Exception");
            contentTransportItem.addToReport(session, reportLine, context, true);
        }

    }

    protected void exportContent(StandardContent finalContent, StandardContent draftContent, String project, Session session, OutputHandler outputHandler, String zipEntryPrefix,
                                 TransportItemContext context) {
        try {
            // The result of isEncryptionEnabled is handed on as the flag that
            // getContentMetadataExportXml receives.
            boolean decrypted = TransportPackageImExHelper.isEncryptionEnabled(outputHandler);
            String processInfoKey = context.getProcessInfoKey();
            ProcessInfo processInfo = session.forceProcessKey(processInfoKey);
            if (finalContent != null || draftContent != null) {
                String contentPath = null;
                String detailsLineFinalContent = null;
                String detailsLineDraftContent = null;

                // The draft is handled first so the final version overwrites contentPath and the
                // progress detail when both exist. For example, with draft path "a/b" and final
                // path "a/c", the metadata entry becomes prefix + "metadata/a/c.xml".
                if (draftContent != null) {
                    contentPath = "/" + BAO.StandardContent().getFullPath(draftContent);
                    detailsLineDraftContent = ContentTransportPackageHelper.getContentInfoLine(project, contentPath, draftContent.getFinalStatus());
                    processInfo.setProgressDetail(detailsLineDraftContent);
                }

                if (finalContent != null) {
                    contentPath = "/" + BAO.StandardContent().getFullPath(finalContent);
                    detailsLineFinalContent = ContentTransportPackageHelper.getContentInfoLine(project, contentPath, finalContent.getFinalStatus());
                    processInfo.setProgressDetail(detailsLineFinalContent);
                }

                // getContentMetadataExportXml fills this map with the entry path of each external
                // data part, relative to "data/", mapped to the object holding it.
                // writeContentData then writes one entry per map entry.
                Map<String, DAO> externalContents = new HashMap<String, DAO>();
                Document contentMetadataDoc = ContentTransportPackageImExHelper.getContentMetadataExportXml(session, finalContent, draftContent, externalContents, decrypted);
                String metadataStr = DOMHelper.prettyPrint(contentMetadataDoc);
                // write metadata
                outputHandler.write(zipEntryPrefix + "metadata" + contentPath + ".xml", metadataStr, "UTF-8");
                // write content related data
                writeContentData(outputHandler, zipEntryPrefix, externalContents, processInfo);
                // The final line is reported before the draft line, and a null line is skipped.
                addToReport(processInfo, detailsLineFinalContent, detailsLineDraftContent);
                collectUsedSwapTypes(draftContent, finalContent, context);
            }
        } catch (Exception e) {
            transport_packagesLogger.info("Unexpected exception while writing a contentTransportItem in ZIP archive, content={}:{}",
                    e, project, "");
            // Rethrown so that the catch in exportItem records the failure in the item report.
            throw new RuntimeException(e);
        }

    }

    @Override
    public TransportItemImportResult importItem(Session session, TransportItem transportItem, TransportItemContext context) {
        transport_packagesLogger.debug("import ContentTransportItem ");
        // The entry name selects the item's folder below content/ in the package.
        String entryName = (String) context.get("rde.trpackage.packageEntryName");
        InputHandler inputHandler = context.getInputHandler();
        String contentItemEntryPrefix = (String) context.get("rde.trpackage.contentItemZipEntryPrefix");
        TransportItemImportResult result = this.importItem(session, transportItem, entryName, inputHandler, contentItemEntryPrefix, context);
        return result;
    }

    private TransportItemImportResult importItem(Session session, TransportItem transportItem, String entryName, InputHandler inputHandler, String itemEntryPrefix,
                                                 TransportItemContext context) {
        TransportItemImportResult result = null;
        // A null prefix means the package root; otherwise a slash is appended. For example,
        // "items/c1" gives the path prefix "items/c1/content/e1/metadata".
        if (itemEntryPrefix == null) {
            itemEntryPrefix = "";
        } else {
            itemEntryPrefix += "/";
        }
        String pathPrefix = itemEntryPrefix + "content" + "/" + entryName + "/" + "metadata";
        // Matches any entry below the prefix whose name ends in .xml, such as
        // "items/c1/content/e1/metadata/a/c.xml".
        String pathRegex = pathPrefix + ".*\\.xml";
        Collection<String> metadataEntries = inputHandler.getChildren(pathPrefix, pathRegex);
        // Exactly one metadata entry is required. With zero or several, only a debug line is
        // logged and null is returned.
        if (metadataEntries.size() == 1) {
            String metadataEntryName = metadataEntries.iterator().next();
            // The typeName "content" must match the folder used in pathPrefix, because
            // importContent builds the data path from it.
            result = importContent(session, transportItem, metadataEntryName, itemEntryPrefix, inputHandler, entryName, context, "content");
        } else {
            transport_packagesLogger.debug("No content metadata found of ContentTransportItem '{}'", entryName);
        }
        return result;
    }

    protected TransportItemImportResult importContent(Session session, TransportItem transportItem, String metadataEntryName, String itemEntryPrefix, InputHandler inputHandler, String entryName,
                                                      TransportItemContext context, String typeName) {
        // Stays null when reading the entry fails with an IOException.
        TransportItemImportResult result = null;
        InputStream in = null;
        try {
            in = inputHandler.getInputStream(metadataEntryName);
            String metadataXml = IOUtils.toString(in, "UTF-8");
            Document doc = ExportImportHelper.getDocumentFromString(metadataXml);
            XmapsImporter importer = new XmapsImporter();
            // Data entries are resolved below this path, mirroring the "data/" entries that
            // writeContentData writes on export.
            String basePath = itemEntryPrefix + typeName + "/" + entryName + "/" + "data";
            List<StandardContent> contents = new LinkedList<StandardContent>();
            // The list is passed to processContent and then given as a whole to importObject,
            // which produces the result.
            importer.processContent(doc.getDocumentElement(), basePath, null, false, inputHandler, contents);
            result = transportItem.importObject(session, contents, context);
        } catch (IOException e) {
            transport_packagesLogger.info("Unexpected exception while importing a ContentTransportItem, name={}", e, entryName);
        } finally {
            // Runs on success and on failure, so the stream is closed in both cases.
            IOUtils.closeQuietly(in);
        }
        return result;
    }

    private void addToReport(ProcessInfo processInfo, String detailsLineFinalContent, String detailsLineDraftContent) {
        if (detailsLineFinalContent != null) {
            processInfo.addToReport(detailsLineFinalContent);
        }
        if (detailsLineDraftContent != null) {
            processInfo.addToReport(detailsLineDraftContent);
        }
    }

    /**
     * Text and XML data are written as UTF-8 strings, and BLOBs are streamed with processInfo
     * passed along. Any other data type is skipped without a log entry.
     */
    private void writeContentData(OutputHandler outputHandler, String zipEntryPrefix, Map<String, DAO> externalContents, ProcessInfo processInfo) throws Exception {
        for (Map.Entry<String, DAO> entry : externalContents.entrySet()) {
            String zipEntryPath = entry.getKey();
            zipEntryPath = zipEntryPrefix + "data" + "/" + zipEntryPath;
            DAO contentData = entry.getValue();
            if (contentData instanceof TextContentData || contentData instanceof XmlContentData) {
                outputHandler.write(zipEntryPath, BAO.TextData().getText((TextData) contentData), "UTF-8");
            } else if (contentData instanceof BLOB) {
                // The BLOB stream is closed in the finally block even if the write throws.
                InputStream in = BlobStreamHandler.getStream((BLOB) contentData);
                try {
                    outputHandler.write(zipEntryPath, in, processInfo);
                } finally {
                    IOUtils.closeQuietly(in);
                }
            }
        }
    }

    /**
     * Swap types are recorded only when the context holds the set, and a swap type of 0 is
     * ignored. Because it is a Set, a type used by both draft and final is stored once.
     */
    private void collectUsedSwapTypes(StandardContent draftContent, StandardContent finalContent, TransportItemContext context) {
        @SuppressWarnings("unchecked")
        Set<Integer> usedSwapTypes = (Set<Integer>) context.get("rde.trpackage.usedSwapTypes");
        if (usedSwapTypes != null) {
            if (draftContent != null && draftContent.getSwapType() != 0) {
                usedSwapTypes.add(draftContent.getSwapType());
            }
            if (finalContent != null && finalContent.getSwapType() != 0) {
                usedSwapTypes.add(finalContent.getSwapType());
            }
        }
    }

}
