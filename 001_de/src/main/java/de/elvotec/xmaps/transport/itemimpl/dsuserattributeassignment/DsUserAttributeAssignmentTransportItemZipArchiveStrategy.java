/*
 * Moves a DS user attribute assignment item into and out of a transport package archive. Export
 * writes the item metadata, takes an attribute declaration from the context or reads the standard
 * one in a transaction, picks the NDS attribute rule child matching the item's assignment and
 * writes it as pretty-printed XML under the entry prefix plus data/. Import reads that XML back
 * from dsuserattributeassignment/<entry>/data/, rebuilds the Attribute and hands it to the item's
 * importObject. Exceptions during export are logged and reported on the item rather than thrown.
 */
package de.elvotec.xmaps.transport.itemimpl.dsuserattributeassignment;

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

@RevisionInfo(
        revision = "$Revision: 68093 $",
        name = "$Name: 16.0.0.687_201612052302 $"
)
public class DsUserAttributeAssignmentTransportItemZipArchiveStrategy implements TransportItemStrategy {
    /**
     * Both static fields are shared by all instances and set in the static block.
     */
    private static final Logger transport_packagesLogger;
    private static final DsUserAttributeAssignmentTransportPackageHelper trpackageHelper;

    public DsUserAttributeAssignmentTransportItemZipArchiveStrategy() {
    }

    /**
     * The context's entry prefix is extended with data/, so for a prefix X the XML lands at X +
     * data/DsAttributeAssignment.xml. A declaration placed in the context under the search-engine
     * key skips the database read. Without a declaration the item gets a FAILED report line; any
     * exception gets an EXCEPTION line and a warning.
     */
    public void exportItem(Session session, TransportItem transportItem, TransportItemContext context) {
        DsUserAttributeAssignmentTransportItem attrAssignItem = (DsUserAttributeAssignmentTransportItem)transportItem;
        AttributeAssignment attrAssign = attrAssignItem.getAttributeAssignment();
        String zipEntryPrefix = (String)context.get("rde.trpackage.entryPrefix");
        AttributeDeclarationManager manager = ManagerService.getAttributeDeclarationManager();

        try {
            OutputHandler outputHandler = context.getOutHandler();
            // Metadata is written before the declaration lookup, so it is in the archive even when
            // the lookup fails.
            TransportPackageImExHelper.writeItemMetadata(transportItem, outputHandler, zipEntryPrefix);
            AttributeDeclaration attrDecl = null;
            if (context.get("rde.trpackage.context.searchengineattr") == null) {
                // The standard declaration is read from RDEMASTER through its own transaction
                // handler, closed in the finally block whether the read succeeds or not.
                TransactionHandler tha = TransactionHandlerUtils.newTransactionHandler(DBIdent.RDEMASTER);
                Throwable primaryFailure = null;

                try {
                    tha.beginIfFirst();
                    attrDecl = manager.getStandardAttributeDeclaration(DBIdent.RDEMASTER, null);
                } catch (Throwable failure) {
                    primaryFailure = failure;
                    throw failure;
                } finally {
                    // a failure while closing is kept as suppressed when the body already failed
                    if (tha != null) {
                        if (primaryFailure != null) {
                            try {
                                tha.close();
                            } catch (Throwable closeFailure) {
                                primaryFailure.addSuppressed(closeFailure);
                            }
                        } else {
                            tha.close();
                        }
                    }

                }
            } else {
                attrDecl = (AttributeDeclaration)context.get("rde.trpackage.context.searchengineattr");
            }

            if (attrDecl != null) {
                // Narrows the declaration to its NDS attribute rule tree, whose children are
                // searched next.
                Attribute declAttrTree = AttributeMappingRulesUtils.getAttributeDeclaration(attrDecl, CommonAttributeRulesConstants.RuleType.NDS_ATTRIBUTE);
                // Null when no child matches; process then reports a failure instead of writing.
                Attribute attrDeclaration = this.getAttributeDeclaration(declAttrTree, attrAssign);
                zipEntryPrefix = zipEntryPrefix + "data/";
                this.process(session, outputHandler, attrDeclaration, context, zipEntryPrefix, attrAssignItem);
            } else {
                attrAssignItem.addToReport(session, "dsuserattributeassignment - FAILED", context, true);
            }
        } catch (Exception e) {
            transport_packagesLogger.warn("Exception throw trying to export AttributeDeclaration=", e, new Object[0]);
            attrAssignItem.addToReport(session, "dsuserattributeassignment - EXCEPTION", context, true);
        }

    }

    /**
     * Returns the first child for which the assignment's contentDeclEquals holds, or null for a
     * null assignment or a null or childless tree.
     */
    private Attribute getAttributeDeclaration(Attribute declAttrTree, AttributeAssignment attrAssign) {
        Attribute result = null;
        if (declAttrTree != null && attrAssign != null && !declAttrTree.childsIsEmpty()) {
            Iterator iter = declAttrTree.childsIterator();

            while(iter.hasNext()) {
                Attribute child = (Attribute)iter.next();
                if (attrAssign.contentDeclEquals(child)) {
                    result = child;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Writes one declaration as UTF-8 XML at pathPrefix + DsAttributeAssignment.xml and records a
     * line such as dsuserattributeassignment:<name> as progress detail and in the process report.
     * Returns false only when the process info asks to stop, in which case nothing is written; a
     * missing declaration or a write error is reported on the item and still returns true.
     */
    private boolean process(Session session, OutputHandler outputHandler, Attribute attrDeclaration, TransportItemContext context, String pathPrefix, DsUserAttributeAssignmentTransportItem attrAssignItem) {
        String processInfoKey = context.getProcessInfoKey();
        // The process info for the context's key carries the stop flag checked below and receives
        // the progress and report lines.
        ProcessInfo processInfo = session.forceProcessKey(processInfoKey);
        if (attrDeclaration != null) {
            String reportLine = null;
            String exportPath = attrDeclaration.getName();

            try {
                if (!processInfo.getShallStop()) {
                    reportLine = trpackageHelper.getDsAttributeAssignmentInfoLine(exportPath);
                    processInfo.setProgressDetail(reportLine);
                    // Whether the attribute XML is encrypted follows the output handler's
                    // encryption setting.
                    Document attrDeclDoc = TransportPackageImExHelper.getAttrXml(session, attrDeclaration, TransportPackageImExHelper.isEncryptionEnabled(outputHandler));
                    String attrDeclXmlStr = DOMHelper.prettyPrint(attrDeclDoc);
                    outputHandler.write(pathPrefix + "DsAttributeAssignment" + ".xml", attrDeclXmlStr, "UTF-8");
                    processInfo.addToReport(reportLine);
                    return true;
                } else {
                    return false;
                }
            } catch (Exception e) {
                transport_packagesLogger.info("Unexpected exception while writing attribute declaration into zip archive, attribute={}", e, new Object[]{exportPath});
                attrAssignItem.addToReport(session, reportLine + " - Exception", context, true);
                return true;
            }
        } else {
            attrAssignItem.addToReport(session, "Attribute declaration - FAILED", context, true);
            return true;
        }
    }

    /**
     * For entry name abc the file read is
     * dsuserattributeassignment/abc/data/DsAttributeAssignment.xml; null is returned when it is
     * missing or cannot be read.
     */
    public TransportItemImportResult importItem(Session session, TransportItem transportItem, TransportItemContext context) {
        transport_packagesLogger.debug("import DsAttributeAssignmentItem ", new Object[0]);
        TransportItemImportResult result = null;
        String entryName = (String)context.get("rde.trpackage.packageEntryName");
        String filePath = "dsuserattributeassignment/" + entryName + "/" + "data" + "/" + "DsAttributeAssignment" + ".xml";
        InputHandler inputHandler = context.getInputHandler();
        result = this.importDsAttributeAssignmentDeclaration(session, entryName, (DsUserAttributeAssignmentTransportItem)transportItem, filePath, inputHandler, context);
        return result;
    }

    /**
     * Reads the whole entry as UTF-8, parses it into a DOM and turns the root element back into an
     * Attribute with DBXmlImEx. A missing stream logs at debug level and an IOException at info
     * level; both leave declAttr null, so no import happens and null is returned. closeQuietly
     * closes the stream on every path and accepts a null stream.
     */
    private TransportItemImportResult importDsAttributeAssignmentDeclaration(Session session, String entryName, DsUserAttributeAssignmentTransportItem transportItem, String filePath, InputHandler inputHandler, TransportItemContext context) {
        TransportItemImportResult result = null;
        InputStream in = null;
        Attribute declAttr = null;

        try {
            in = inputHandler.getInputStream(filePath);
            if (in != null) {
                String metadataXml = IOUtils.toString(in, "UTF-8");
                Document doc = ExportImportHelper.getDocumentFromString(metadataXml);
                DBXmlImEx xmlImEx = new DBXmlImEx();
                declAttr = (Attribute)xmlImEx.fromXml(doc.getDocumentElement());
            } else {
                transport_packagesLogger.debug("No content metadata found of DsAttributeAssignmentTransportItem '{}'", new Object[]{entryName});
            }
        } catch (IOException e) {
            transport_packagesLogger.info("Unexpected exception while importing a Attribute assigment for nds, name={}", e, new Object[]{entryName});
        } finally {
            IOUtils.closeQuietly(in);
        }

        if (declAttr != null) {
            result = transportItem.importObject(session, declAttr, context);
        } else {
            transport_packagesLogger.debug("Cannot restore attribute assignment for nds from zip archive ", new Object[0]);
        }

        return result;
    }

    static {
        transport_packagesLogger = LoggerFactory.getLogger(LoggerConstants.TRANSPORT_PACKAGES);
        // The shared singleton, used to build the info lines for progress and report.
        trpackageHelper = DsUserAttributeAssignmentTransportPackageHelper.getInstance();
    }
}
