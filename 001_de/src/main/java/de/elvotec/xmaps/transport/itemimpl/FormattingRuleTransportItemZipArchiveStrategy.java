/*
 * Writes a single formatting rule into the zip archive and reads it back. On export it writes the
 * item metadata under a prefix built from the type name and item number, and reads the project's
 * rule tree. It then writes the named rule as XML to a fixed data entry, encrypted when the output
 * handler enables it, and adds a report line in every case. On import it reads that entry under
 * formattingrule/<entry name>, converts the XML back into an attribute, and passes it to the
 * item's importObject. If reading fails, the rule is not imported and null is returned.
 */
package de.elvotec.xmaps.transport.itemimpl;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.div.FileUtils;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.xmaps.transport.FormattingRuleTransportItemImExHelper;
import de.elvotec.xmaps.transport.InputHandler;
import de.elvotec.xmaps.transport.OutputHandler;
import de.elvotec.xmaps.transport.TransportItem;
import de.elvotec.xmaps.transport.TransportItemContext;
import de.elvotec.xmaps.transport.TransportItemImportResult;
import de.elvotec.xmaps.transport.TransportItemStrategy;
import de.elvotec.xmaps.transport.TransportPackageImExHelper;

import java.io.InputStream;

import org.apache.commons.io.IOUtils;

/**
 * Transport package zip archive strategy for {@link FormattingRuleTransportItem}.
 */
@RevisionInfo(revision = "$Revision: 68093 $", name = "$Name: 16.0.0.687_201612052302 $")
public class FormattingRuleTransportItemZipArchiveStrategy implements TransportItemStrategy
{
    private static final Logger transport_packagesLogger = LoggerFactory.getLogger(LoggerConstants.TRANSPORT_PACKAGES);


    /**
     * @see de.elvotec.xmaps.transport.TransportItemStrategy#exportItem(de.elvotec.idea.bb.base.Session, de.elvotec.xmaps.transport.TransportItem, de.elvotec.xmaps.transport.TransportItemContext)
     */
    public void exportItem(Session session, TransportItem transportItem, TransportItemContext context)
    {
        FormattingRuleTransportItem ruleTransportItem = (FormattingRuleTransportItem) transportItem;
        String projectId = ruleTransportItem.getProject();
        String ruleName = ruleTransportItem.getRuleName();
        // The prefix comes from the type name and the current item number, so each item in a
        // package gets its own data entry despite the fixed file name.
        String zipEntryPrefix = FormattingRuleTransportItemImExHelper.getZipEntryPrefix(transportItem.getTypeName(),
                context.getCurrentItemNumber());

        String currentPrjId = null;
        // An empty project id becomes null so that readRulesFromDB reads the tree without a
        // project.
        if( projectId != null && projectId.length() != 0 )
        {
            currentPrjId = projectId;
        }
        // The raw project id is passed because getReportLine maps an empty id to null by itself.
        String reportLine = ruleTransportItem.getReportLine(ruleName, projectId);

        try
        {
            OutputHandler outputHandler = context.getOutHandler();

            // write tr item metadata to zip archive
            FormattingRuleTransportItemImExHelper.writeItemMetadata(transportItem, outputHandler, zipEntryPrefix);

            // read rules tree from db
            Attribute rulesAttrTree = FormattingRuleTransportItemImExHelper.readRulesFromDB(session, currentPrjId);

            // find rule in tree, export rule
            Attribute ruleAttr = BAO.Attribute().getChildByNameNoEx(rulesAttrTree, ruleName);
            // If the rule is missing, the item metadata has already been written but no data entry
            // is; the report line gets " - FAILED" and the error flag.
            if( ruleAttr != null )
            {
                // The encryption setting is taken from the output handler, so the XML is encrypted
                // only when that handler enables it.
                String exportXml = TransportPackageImExHelper.userAttributeToXml(ruleAttr,
                        TransportPackageImExHelper.isEncryptionEnabled(outputHandler));

                // write xml document to zip archive
                String dataEntryPath = zipEntryPrefix + "data" + "/" + "AttributeRulesTree" + ".xml";
                // The XML is written as UTF-8, the same encoding the import reads it with.
                outputHandler.write(dataEntryPath, exportXml, "UTF-8");
                ruleTransportItem.addToReport(session, reportLine, context, false);
            }
            else
            {
                reportLine += " - FAILED";
                transport_packagesLogger.debug("Cannot export rule into zip archive, rule not found rule={}:{}", projectId,
                        ruleName);
                ruleTransportItem.addToReport(session, reportLine, context, true);
            }
        }
        catch( Exception e )
        {
            transport_packagesLogger.info(
                    "Unexpected exception while exporting a FormattingRuleTransportItem into ZIP archive, rule={}:{}", e,
                    projectId, ruleName);
            // Any exception during metadata writing, tree reading or data writing ends this export
            // with " - EXCEPTION" and the error flag.
            ruleTransportItem.addToReport(session, reportLine + " - EXCEPTION", context, true);
        }
    }

    /**
     * @see TransportItemStrategy#importItem(de.elvotec.idea.bb.base.Session,
     * de.elvotec.xmaps.transport.TransportItem, de.elvotec.xmaps.transport.TransportItemContext)
     */
    public TransportItemImportResult importItem(Session session, TransportItem transportItem, TransportItemContext context)
    {

        transport_packagesLogger.trace("import FormattingRuleTransportItem ");
        // read zip archive entry name from context
        String entryName = (String) context.get("rde.trpackage.packageEntryName");

        // read input handler from context
        InputHandler inputHandler = context.getInputHandler();

        // import rule item
        FormattingRuleTransportItem ruleTransportItem = (FormattingRuleTransportItem) transportItem;

        // Delegates to the private overload, which reads the data entry and runs the import.
        TransportItemImportResult result = importItem(session, ruleTransportItem, entryName, inputHandler, context);
        return result;
    }

    /**
     * Reads xml document from zip archive entry and constructs a rule attribute from that. If succeeded, imports rule.
     */
    private TransportItemImportResult importItem(Session session, FormattingRuleTransportItem ruleTransportItem,
            String zipEntryName, InputHandler inputHandler, TransportItemContext context)
    {
        TransportItemImportResult result = null;
        // Example: entry name "item1" leads to reading
        // "formattingrule/item1/data/AttributeRulesTree.xml".
        String zipEntryPrefix = FormattingRuleTransportItem.TYPE_NAME + "/" + zipEntryName;
        Attribute ruleAttr = null;

        // read xml document from zip archive
        InputStream in = null;
        try
        {
            in = inputHandler.getInputStream(zipEntryPrefix + "/" + "data" + "/" + "AttributeRulesTree"
                    + ".xml");
            // The stream is decoded as UTF-8 to match the export.
            String exportXml = FileUtils.getSourceCode(in, "UTF-8");
            ruleAttr = FormattingRuleTransportItemImExHelper.xmlToUserAttribute(exportXml);
        }
        catch( Exception e )
        {
            // The rule name and project are looked up only for the log message, and stay null if
            // the item is null.
            String ruleName = null;
            String projectId = null;
            if( ruleTransportItem != null )
            {
                ruleName = ruleTransportItem.getRuleName();
                projectId = ruleTransportItem.getProject();
            }
            transport_packagesLogger.info(
                    "Unexpected exception while reading rule data from zip archive, rule={}:{}", e, projectId, ruleName);
        }
        finally
        {
            // The stream is closed whether or not the read succeeded; closeQuietly also accepts a
            // null stream left by a failed getInputStream.
            IOUtils.closeQuietly(in);
        }

        // ruleAttr stays null after a read or parse failure; then only a debug message is logged
        // and the result stays null.
        if( ruleAttr != null )
        {
            result = ruleTransportItem.importObject(session, ruleAttr, context);
        }
        else
        {
            transport_packagesLogger.debug("Cannot restore formatting rule from zip archive ");
        }

        return result;
    }
}
