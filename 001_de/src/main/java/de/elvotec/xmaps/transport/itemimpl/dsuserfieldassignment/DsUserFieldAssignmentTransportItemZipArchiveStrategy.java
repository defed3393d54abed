/*
 * Moves one DS user field assignment into and out of a zip-based transport package. Export writes
 * the item metadata, picks an attribute declaration (taken from the context, otherwise the
 * standard declaration of the master database), takes its NDS_FIELD rule tree, finds the child
 * that matches the item's assignment, and writes it as pretty-printed XML under the entry prefix
 * plus "data/DsAttributeAssignment.xml". Import reads
 * "dsuserfieldassignment/<entryName>/data/DsAttributeAssignment.xml", turns it back into an
 * Attribute and hands it to the item's importObject. Because the import path is built separately
 * from the export prefix, the two must stay in agreement. Export failures go into the item report
 * rather than being thrown.
 */
package de.elvotec.xmaps.transport.itemimpl.dsuserfieldassignment;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.TransactionHandler;
import de.elvotec.dbaccess.helper.imex.DBXmlImEx;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.idea.bb.attrdecl.AttributeDeclaration;
import de.elvotec.dbaccess.manager.AttributeDeclarationManager;
import de.elvotec.dbaccess.manager.ManagerService;
import de.elvotec.dbaccess.utils.TransactionHandlerUtils;
import de.elvotec.idea.apiutil.common.process.ProcessInfo;
import de.elvotec.idea.bb.attrdecl.AttributeAssignment;
import de.elvotec.idea.bb.attrdecl.AttributeMappingRulesUtils;
import de.elvotec.idea.bb.attrdecl.CommonAttributeRulesConstants;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.util.DOMHelper;
import de.elvotec.idea.util.ExportImportHelper;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.xmaps.transport.InputHandler;
import de.elvotec.xmaps.transport.OutputHandler;
import de.elvotec.xmaps.transport.TransportItem;
import de.elvotec.xmaps.transport.TransportItemContext;
import de.elvotec.xmaps.transport.TransportItemImportResult;
import de.elvotec.xmaps.transport.TransportItemStrategy;
import de.elvotec.xmaps.transport.TransportPackageImExHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import org.apache.commons.io.IOUtils;
import org.w3c.dom.Document;

@RevisionInfo(revision = "$Revision: 68096 $", name = "$Name: 16.0.0.687_201612052302 $")
public class DsUserFieldAssignmentTransportItemZipArchiveStrategy implements TransportItemStrategy {

    private static final Logger transport_packagesLogger = LoggerFactory.getLogger(LoggerConstants.TRANSPORT_PACKAGES);

    /**
     * A shared singleton, used only to build the report and progress lines.
     */
    private static final DsUserFieldAssignmentTransportPackageHelper trpackageHelper =
            DsUserFieldAssignmentTransportPackageHelper.getInstance();

    @Override
    public void exportItem(Session session, TransportItem transportItem, TransportItemContext context) {

        DsUserFieldAssignmentTransportItem attrAssignItem = (DsUserFieldAssignmentTransportItem) transportItem;
        AttributeAssignment attrAssign = attrAssignItem.getAttributeAssignment();
        String zipEntryPrefix = (String) context.get("rde.trpackage.entryPrefix");
        AttributeDeclarationManager manager = ManagerService.getAttributeDeclarationManager();

        try {
            OutputHandler outputHandler = context.getOutHandler();

            // The metadata is written before the declaration is looked up, so it is present even
            // when the data entry later fails.
            TransportPackageImExHelper.writeItemMetadata(transportItem, outputHandler, zipEntryPrefix);

            AttributeDeclaration attrDecl;
            // A declaration placed in the context takes precedence over the one read from the
            // database.
            if (context.get("rde.trpackage.context.searchengineattr") == null) {
                // no declaration in the context: read the standard declaration of the master database
                try (TransactionHandler tha = TransactionHandlerUtils.newTransactionHandler(DBIdent.RDEMASTER)) {
                    // The transaction only covers the read and is closed by try-with-resources
                    // when the block ends.
                    tha.beginIfFirst();
                    attrDecl = manager.getStandardAttributeDeclaration(DBIdent.RDEMASTER, null);
                }
            } else {
                attrDecl = (AttributeDeclaration) context
                        .get("rde.trpackage.context.searchengineattr");
            }
            // With no declaration at all, no data entry is written and the item report gets a
            // FAILED line.
            if (attrDecl != null) {
                Attribute declAttrTree = AttributeMappingRulesUtils
                        .getAttributeDeclaration(attrDecl, CommonAttributeRulesConstants.RuleType.NDS_FIELD);
                Attribute attrDeclaration = getAttributeDeclaration(declAttrTree, attrAssign);
                // For example, the prefix "x/" becomes "x/data/", and process then writes
                // "x/data/DsAttributeAssignment.xml".
                zipEntryPrefix += "data/";
                process(session, outputHandler, attrDeclaration, context, zipEntryPrefix, attrAssignItem);
            } else {
                attrAssignItem.addToReport(session, "dsuserfieldassignment - FAILED", context, true);
            }
        } catch (Exception e) {
            transport_packagesLogger.warn("Exception throw trying to export AttributeDeclaration=", e);
            attrAssignItem.addToReport(session, "dsuserfieldassignment - EXCEPTION", context, true);
        }

    }

    /**
     * Returns the first child of the rule tree for which contentDeclEquals is true. It returns
     * null when the tree or the assignment is null, the tree has no children, or nothing matches,
     * and process then reports "Attribute declaration - FAILED".
     */
    private Attribute getAttributeDeclaration(Attribute declAttrTree, AttributeAssignment attrAssign) {
        Attribute result = null;
        if (declAttrTree != null && attrAssign != null && !declAttrTree.childsIsEmpty()) {
            Iterator iter = declAttrTree.childsIterator();
            while (iter.hasNext()) {
                Attribute child = (Attribute) iter.next();
                if (attrAssign.contentDeclEquals(child)) {
                    result = child;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Returns false only when the process was asked to stop before writing. Successful writes and
     * reported failures both return true.
     */
    private boolean process(Session session, OutputHandler outputHandler, Attribute attrDeclaration,
            TransportItemContext context,
            String pathPrefix, DsUserFieldAssignmentTransportItem attrAssignItem) {

        boolean result = false;
        String processInfoKey = context.getProcessInfoKey();
        // The process info behind the context's key supplies the stop flag and receives the
        // progress detail and report lines.
        ProcessInfo processInfo = session.forceProcessKey(processInfoKey);

        if (attrDeclaration != null) {
            String reportLine = null;
            String exportPath = attrDeclaration.getName();
            try {
                // The stop request is checked only once, before this single write.
                if (!processInfo.getShallStop()) {
                    reportLine = trpackageHelper.getDsAttributeAssignmentInfoLine(exportPath);
                    processInfo.setProgressDetail(reportLine);

                    Document attrDeclDoc = TransportPackageImExHelper.getAttrXml(
                            session,
                            attrDeclaration,
                            TransportPackageImExHelper.isEncryptionEnabled(outputHandler));
                    final String attrDeclXmlStr = DOMHelper.prettyPrint(attrDeclDoc);

                    outputHandler.write(pathPrefix + "DsAttributeAssignment" + ".xml",
                            attrDeclXmlStr, "UTF-8");
                    // The report line is added only after the write has succeeded, and failures go
                    // to the item report instead.
                    processInfo.addToReport(reportLine);
                    result = true;
                }
            } catch (Exception e) {
                transport_packagesLogger.info("Unexpected exception while writing attribute declaration into zip archive, " +
                        "attribute={}", e, exportPath);

                attrAssignItem.addToReport(session, reportLine + " - EXCEPTION", context, true);
                result = true;
            }
        } else {
            attrAssignItem.addToReport(session, "Attribute declaration - FAILED", context, true);
            result = true;
        }
        return result;
    }

    @Override
    public TransportItemImportResult importItem(Session session, TransportItem transportItem,
            TransportItemContext context) {
        transport_packagesLogger.debug("import DsAttributeAssignmentItem ");

        TransportItemImportResult result = null;
        String entryName = (String) context.get("rde.trpackage.packageEntryName");
        // For an entry name "abc", the path is
        // "dsuserfieldassignment/abc/data/DsAttributeAssignment.xml".
        String filePath = "dsuserfieldassignment" + "/" + entryName + "/"
                + "data" + "/" + "DsAttributeAssignment"
                + ".xml";

        InputHandler inputHandler = context.getInputHandler();

        result = importDsAttributeAssignmentDeclaration(session, entryName,
                (DsUserFieldAssignmentTransportItem) transportItem, filePath,
                inputHandler, context);

        return result;
    }

    private TransportItemImportResult importDsAttributeAssignmentDeclaration(Session session, String entryName,
            DsUserFieldAssignmentTransportItem transportItem, String filePath, InputHandler inputHandler,
            TransportItemContext context) {
        TransportItemImportResult result = null;
        InputStream in = null;
        Attribute declAttr = null;
        try {
            in = inputHandler.getInputStream(filePath);

            // A missing entry (null stream) is only logged at debug level, so the method returns
            // null.
            if (in != null) {
                String metadataXml = IOUtils.toString(in, "UTF-8");
                Document doc = ExportImportHelper.getDocumentFromString(metadataXml);
                // deserialize the attribute declaration from the xml document
                declAttr = (Attribute) new DBXmlImEx().fromXml(doc.getDocumentElement());
            } else {
                transport_packagesLogger
                        .debug("No content metadata found of DsAttributeAssignmentTransportItem '{}'", entryName);
            }
        } catch (IOException e) {
            transport_packagesLogger.info("Unexpected exception while importing a Attribute assigment for nds" +
                    ", name={}", e, entryName);
        } finally {
            // closeQuietly also accepts the null stream from a missing entry.
            IOUtils.closeQuietly(in);
        }

        if (declAttr != null) {
            // A null result from this method means nothing was imported.
            result = transportItem.importObject(session, declAttr, context);
        } else {
            transport_packagesLogger
                    .debug("Cannot restore attribute assignment for nds from zip archive ");
        }

        return result;
    }
}
