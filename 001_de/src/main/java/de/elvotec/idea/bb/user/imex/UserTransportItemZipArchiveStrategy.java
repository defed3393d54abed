/*
 * Writes one user into a transport package and reads one back. Export writes the item's metadata,
 * then saves the user, taken from the context or loaded by login, as pretty-printed UTF-8 XML
 * under a data/ sub-folder, and adds a line to the report. Import looks for exactly one user XML
 * entry in the item's data folder, fills a new User from it through DBXmlImEx and passes it to the
 * item's importObject. The exported file name user-<login>.xml fits the user.*\.xml pattern that
 * import scans for.
 */
package de.elvotec.idea.bb.user.imex;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.TransactionHandler;
import de.elvotec.dbaccess.helper.imex.DBXmlImEx;
import de.elvotec.dbaccess.helper.visitors.DBDetachVisitor;
import de.elvotec.dbaccess.idea.bb.user.User;
import de.elvotec.dbaccess.manager.ManagerService;
import de.elvotec.dbaccess.manager.UserManager;
import de.elvotec.dbaccess.utils.TransactionHandlerUtils;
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
import java.util.Collection;

import org.apache.commons.io.IOUtils;
import org.w3c.dom.Document;

/**
 * Strategy to export/import UserTransportItem in ZIP-archive.
 * User is export to XML with the name of "user-[login].xml", where login is the
 * login of the user.
 */
@RevisionInfo(revision = "$Revision: 68093 $", name = "$Name: 16.0.0.687_201612052302 $")
public class UserTransportItemZipArchiveStrategy implements TransportItemStrategy {
    /**
     * Used by both directions: export failures are logged at warn level, import IO failures at
     * info level.
     */
    private static final Logger transport_packagesLogger = LoggerFactory.getLogger(LoggerConstants.TRANSPORT_PACKAGES);

    @Override
    public void exportItem(Session session, TransportItem transportItem, TransportItemContext context) {
        // The cast sits outside the try block, so an item of another type throws here instead of
        // being written to the report.
        UserTransportItem userItem = (UserTransportItem) transportItem;

        String userLogin = userItem.getUserLogin();
        // The metadata goes directly under this prefix and the user XML goes under its data/
        // sub-folder.
        String zipEntryPrefix = (String) context.get("rde.trpackage.entryPrefix");

        User user;
        UserManager userManager = ManagerService.getUserManager();
        // The report label looks like user:jdoe; a failure adds " - FAILED" or " - Exception" to
        // it.
        String detailLine = UserTransportPackageHelper.getUserInfoLine(userLogin);
        try {
            OutputHandler outputHandler = context.getOutHandler();
            UserTransportPackageImExHelper.writeItemMetadata(transportItem, outputHandler, zipEntryPrefix);
            // A user supplied in the context is used as it is; otherwise the user is read by login
            // in a transaction of its own.
            if (context.get("rde.trpackage.context.user") == null) {
                try (TransactionHandler tha = TransactionHandlerUtils.newTransactionHandler(DBIdent.RDEUSER)) {
                    tha.beginIfFirst();
                    user = userManager.selectUserByLogin(DBIdent.RDEUSER, tha, userLogin);
                    DBDetachVisitor.defaultDetach(user, tha);
                }
            } else {
                user = (User) context.get("rde.trpackage.context.user");
            }
            if (user != null) {
                // The output handler's encryption setting becomes the export-decrypted flag used
                // for the XML.
                boolean decrypted = TransportPackageImExHelper.isEncryptionEnabled(outputHandler);
                Document userDoc = UserTransportPackageImExHelper.getUserXml(session, user, decrypted);
                String userXmlStr = DOMHelper.prettyPrint(userDoc);
                // Only the local prefix changes: with prefix user/42/ and login jdoe, the entry is
                // user/42/data/user-jdoe.xml.
                zipEntryPrefix += "data/";
                outputHandler.write(zipEntryPrefix + "user" + "-" + userLogin + ".xml", userXmlStr, "UTF-8");
                userItem.addToReport(session, detailLine, context, false);
            } else {
                // When no user is found for the login, only the metadata has been written, and the
                // report line carries the failure flag.
                userItem.addToReport(session, detailLine + " - FAILED", context, true);
            }
        } catch (Exception e) {
            // Any exception, including a failed lookup or write, ends the export of this item
            // only; it is logged and reported, not rethrown.
            transport_packagesLogger.warn("Exception throw trying to export User={}", e, userLogin);
            userItem.addToReport(session, detailLine + " - Exception", context, true);
        }
    }

    @Override
    public TransportItemImportResult importItem(Session session, TransportItem transportItem, TransportItemContext context) {
        // The package entry name from the context picks the folder: for entry 42 the search prefix
        // is user/42/data.
        transport_packagesLogger.debug("import UserTransportItem ");
        TransportItemImportResult result;
        String entryName = (String) context.get("rde.trpackage.packageEntryName");
        String zipEntryPrefix = "user" + "/" + entryName + "/" + "data";
        InputHandler inputHandler = context.getInputHandler();
        result = importUser(session, entryName, (UserTransportItem) transportItem, zipEntryPrefix, inputHandler, context);
        return result;
    }

    /**
     * Returns null unless exactly one entry matches and is read; zero or several matches are only
     * logged. The added slash makes the pattern, for example, user/42/data/user.*\.xml.
     */
    private TransportItemImportResult importUser(Session session, String entryName, UserTransportItem transportItem,
                                                 String zipEntryPrefix, InputHandler inputHandler, TransportItemContext context) {
        TransportItemImportResult result = null;
        if (zipEntryPrefix == null) {
            zipEntryPrefix = "";
        } else {
            zipEntryPrefix += "/";
        }
        String pathRegex = zipEntryPrefix + "user" + ".*\\.xml";
        Collection<String> userEntries = inputHandler.getChildren(zipEntryPrefix, pathRegex);
        if (userEntries.size() == 1) {
            InputStream in = null;
            String metadataEntryName = userEntries.iterator().next();
            try {
                in = inputHandler.getInputStream(metadataEntryName);
                String metadataXml = IOUtils.toString(in, "UTF-8");
                Document doc = ExportImportHelper.getDocumentFromString(metadataXml);

                // Retrieve metadata
                User toImport = BAO.User().newUser();
                // A new, empty User is filled from the root element of the document, mapped
                // against the RDEUSER database.
                DBXmlImEx externalizer = new DBXmlImEx();
                externalizer.setDatabase(DBIdent.RDEUSER, null);
                externalizer.fromXml(toImport, doc.getDocumentElement());

                result = transportItem.importObject(session, toImport, context);
            } catch (IOException e) {
                // Only an IOException is caught here, and the result stays null; exceptions of
                // other types propagate after the finally block runs.
                transport_packagesLogger.info("Unexpected exception while importing a UserTransportItem, name={}", e, entryName);
            } finally {
                // This also runs when getInputStream threw and in is still null, which
                // closeQuietly accepts.
                IOUtils.closeQuietly(in);
            }
        } else {
            transport_packagesLogger.debug("No content metadata found of ContentTransportItem '{}'", entryName);
        }
        return result;
    }

}
