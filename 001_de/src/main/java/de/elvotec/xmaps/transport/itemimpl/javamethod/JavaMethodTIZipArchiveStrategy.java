/*
 * Moves Java method registrations between the registry and a transport package. Export reads the
 * registered methods of the item's class and builds a "registeredmethod" attribute. That attribute
 * gets one child per exported method, named by the method and holding the class name as its value.
 * It is serialized to XML and written as a UTF-8 entry below the item's zip prefix. Import reads
 * that entry back, turns it into the same class-to-methods map through
 * RegisteredJavaMethodsHelper, and passes the map to the item. Failures on either side are logged
 * and reported rather than thrown.
 */
package de.elvotec.xmaps.transport.itemimpl.javamethod;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.div.FileUtils;
import de.elvotec.idea.bb.event.RegisteredJavaMethodsHelper;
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

import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;

/**
 * Export Java method registration.<BR>
 * <P>
 * Exported data Format: Attribute<BR>
 * NAME = registeredmethod<BR>
 * Optional list of Attribute<BR>
 * NAME = Method Name<BR>
 * VALUE = Class name<BR>
 */
@RevisionInfo(revision = "$Revision: 68093 $", name = "$Name: 16.0.0.687_201612052302 $")
public class JavaMethodTIZipArchiveStrategy implements TransportItemStrategy {

    /**
     * Receives all trace, debug and info output of this strategy's export and import.
     */
    private static final Logger transport_packagesLogger = LoggerFactory.getLogger(LoggerConstants.TRANSPORT_PACKAGES);


    @Override
    public void exportItem(Session session, TransportItem transportItem, TransportItemContext context) {
        JavaMethodTransportItem methodItem = (JavaMethodTransportItem) transportItem;
        String className = methodItem.getClassName();
        String methodName = methodItem.getMethodName();

        transport_packagesLogger.trace("Export registered Java methods to transport package className={}, methodName {}",
                className, methodName);

        // The prefix is derived from the type name and the current item number rather than read
        // from the context, and it is used for both the metadata and the data entry.
        String zipEntryPrefix = TransportPackageImExHelper.getZipEntryPrefix(transportItem.getTypeName(),
                context.getCurrentItemNumber());
        // Computed before the try block so that the failure report can reuse it.
        String reportLine = methodItem.getReportLine(className, methodName);

        // write the export file
        try {
            OutputHandler outputHandler = context.getOutHandler();

            // write item metadata entries into the zip
            TransportPackageImExHelper.writeItemMetadata(transportItem, outputHandler, zipEntryPrefix);

            // load all Java method registration for the given class
            RegisteredJavaMethodsHelper methodHelper = RegisteredJavaMethodsHelper.getInstance();
            // getRegisteredMethods turns the registry root attribute into a map keyed by class
            // name; each value is used as a Set of method names.
            Attribute rootAttr = methodHelper.forceMethodNames(session);
            Map allMethods = methodHelper.getRegisteredMethods(rootAttr);
            Set methodsToExport = (Set) allMethods.get(className);

            // A null set means the class has no registrations. The metadata has already been
            // written, but no data entry is created and an error line is reported.
            if (methodsToExport != null) {
                Attribute exportAttr = BAO.Attribute().newAttribute("registeredmethod");
                // A null or empty method name exports every registered method of the class, with
                // one report line per method.
                if (methodName == null || methodName.length() == 0) {
                    // no specified method name --> export all registered methods of class
                    for (Iterator iter = methodsToExport.iterator(); iter.hasNext();) {
                        String currentMethodName = (String) iter.next();
                        BAO.Attribute().appendChild(exportAttr,
                                BAO.Attribute().newAttribute(currentMethodName, className));

                        methodItem.addToReport(session,
                                methodItem.getReportLine(className, currentMethodName),
                                context, false);
                    }
                } else {
                    // export only specified method name
                    BAO.Attribute().appendChild(exportAttr, BAO.Attribute().newAttribute(methodName, className));
                    methodItem.addToReport(session, methodItem.getReportLine(className, methodName), context, false);
                }

                // Encryption is turned on only when the output handler has it enabled.
                String exportXml = TransportPackageImExHelper.userAttributeToXml(exportAttr,
                        TransportPackageImExHelper.isEncryptionEnabled(outputHandler));
                // With prefix "P/" and type name "T", the data goes to "P/data/T.xml".
                String dataEntryPath = zipEntryPrefix + "data" + "/"
                        + methodItem.getTypeName() + ".xml";
                outputHandler.write(dataEntryPath, exportXml, "UTF-8");
            } else {
                // no registered methods for the class
                transport_packagesLogger.trace("export Java method: no methods found for class className={}",
                        methodItem.getClassName());
                methodItem.addToReport(session, "export Java method: no methods found for class className="
                        + methodItem.getClassName(), context, true);
            }
        } catch (Exception e) {
            // log error, continue export with next item entry
            transport_packagesLogger.info(
                    "Unexpected exception while exporting registered Java methods, className={}, methodName={}",
                    e, className, methodName);
            methodItem.addToReport(session, reportLine + "- FAILED", context, true);
        }
    }

    @Override
    public TransportItemImportResult importItem(Session session, TransportItem transportItem,
            TransportItemContext context) {
        transport_packagesLogger.trace("import registered java methods from transport package ");
        TransportItemImportResult result = null;
        // The caller must set this context key; it names the item's directory inside the package.
        String entryName = (String) context.get("rde.trpackage.packageEntryName");
        InputHandler inputHandler = context.getInputHandler();

        result = importItem(session, (JavaMethodTransportItem) transportItem, entryName, inputHandler, context);
        return result;
    }

    private TransportItemImportResult importItem(Session session, JavaMethodTransportItem methodItem,
            String zipEntryName, InputHandler inputHandler,
            TransportItemContext context) {

        TransportItemImportResult result = null;
        // The import path is built here, not through getZipEntryPrefix: type "T" and entry name
        // "3" give "T/3", and the data is then read from "T/3/data/T.xml".
        String zipEntryPrefix = methodItem.getTypeName() + "/" + zipEntryName;

        // read registered method data
        Attribute methodDataAttr = null;
        InputStream in = null;
        try {
            in = inputHandler.getInputStream(zipEntryPrefix + "/" + "data" + "/"
                    + methodItem.getTypeName() + ".xml");
            // The whole entry is read as UTF-8, the same encoding used on export.
            String exportXml = FileUtils.getSourceCode(in, "UTF-8");
            methodDataAttr = TransportPackageImExHelper.xmlToUserAttribute(exportXml);
        } catch (Exception e) {
            transport_packagesLogger.info(
                    "Unexpected exception while reading data of registered Java methods from transport package, className={}, methodName={}",
                    e, methodItem.getClassName(), methodItem.getMethodName());
        } finally {
            // close the entry input stream
            IOUtils.closeQuietly(in);
        }

        // Without parsed data, no import is attempted and null is returned, with only a debug
        // message.
        if (methodDataAttr != null) {
            // The same helper that built the map on export rebuilds it from the imported
            // attribute, so the item receives a map keyed by class name.
            Map methodData = RegisteredJavaMethodsHelper.getInstance().getRegisteredMethods(methodDataAttr);
            result = methodItem.importObject(session, methodData, context);
        } else {
            transport_packagesLogger.debug("Cannot restore web component definition from zip archive ");
        }
        return result;
    }
}
