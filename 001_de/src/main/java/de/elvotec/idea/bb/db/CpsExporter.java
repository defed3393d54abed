/*
 * Exports configuration attribute trees into the transport output. exportAttribute maps a numeric
 * key to a subdirectory and a bind name, loads the matching attribute tree in its own transaction
 * and writes it as viewable XML through the output handler. exportGenericAttribute does the same
 * for an attribute found by path in the read-only configuration. Both methods return false on
 * every path.
 */
package de.elvotec.idea.bb.db;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.TransactionHandler;
import de.elvotec.dbaccess.helper.exceptions.DatabaseException;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.idea.bb.attr.Attributes;
import de.elvotec.dbaccess.manager.ConfigurationManager;
import de.elvotec.dbaccess.manager.ManagerService;
import de.elvotec.dbaccess.manager.UserManager;
import de.elvotec.dbaccess.utils.TransactionHandlerUtils;
import de.elvotec.idea.bb.attrdecl.AttributeRuleUtils;
import de.elvotec.idea.util.ExportImportBase;
import de.elvotec.idea.util.ExportImportHelper;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.logging.model.Level;
import de.elvotec.xmaps.transport.OutputHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The cps exporter.
 */
@RevisionInfo(revision = "$Revision: 67588 $", name = "$Name: 16.0.0.687_201612052302 $")
public class CpsExporter extends ExportImportBase {

    private static final Logger logLogger = LoggerFactory.getLogger(LoggerConstants.LOG);   // NOSON
    /**
     * Order matters: each entry's position equals the value of its KEY_ constant below, and the
     * name serves as subdirectory, export description and, for most keys, bind-name prefix.
     */
    public static final String[] CPS_SUBDIRNAMES = {"attrrule", "dynament_security", "event", "attribute-declaration", "registeredmethod", "se-indexing-connector", "reporting-connectors", "webcomponentsdef"};
    public static final int KEY_ATTRIBUTERULES = 0;
    public static final int KEY_DYNAMENTSECURITY = 1;
    public static final int KEY_EVENTS = 2;
    public static final int KEY_ATTRDECCLARATION = 3;
    public static final int KEY_REGISTERED_JAVA_METHODS = 4;
    public static final int KEY_INDEXING_CONNECTOR = 5;
    public static final int KEY_REPORTING_CONNECTOR = 6;
    public static final int KEY_WEB_COMPONENT_DEFINITIONS = 7;
    public static final String[] CPS_SUBDIRS;
    /**
     * Names listed here are used as bind names without the project suffix; the list cannot be
     * changed after class initialization.
     */
    public static final List<String> BIND_NAMES_WITHOUT_SUFFIX;

    static {
        int len = CPS_SUBDIRNAMES.length;   // NOSONAR
        CPS_SUBDIRS = new String[len];      // NOSONAR
        for (int i = 0; i < len; i++) {
            CPS_SUBDIRS[i] = CPS_SUBDIRNAMES[i];
        }

        List<String> tempList = new ArrayList<>();
        tempList.add("webcomponentsdef");

        BIND_NAMES_WITHOUT_SUFFIX = Collections.unmodifiableList(tempList);
    }

    /**
     * Exports attribute refped by parameter.
     *
     * @param aPath      current directory
     * @param projectId  The project id or null for the master project.
     * @param attrKey    key that identifies the repository to be exported.
     * @param zipHandler IOLets
     */
    protected boolean exportAttribute(String aPath, String projectId, final int attrKey, OutputHandler zipHandler) {
        boolean nexLevel = false;

        String subDirectory = getSubDirectory(attrKey);
        // The subdirectory is appended with no separator, so "out/" with KEY_EVENTS gives
        // "out/event".
        String attributePath = aPath + subDirectory;
        String reportDir = getReportDirectory(attributePath);
        // For a key outside 0 to 7 this throws ArrayIndexOutOfBoundsException, because getBindname
        // indexes the array without the guard getSubDirectory has.
        String bindname = getBindname(projectId, attrKey);
        Attribute attr = null;

        DBIdent dbIdent = DBIdent.fromAlias(getDbAlias());
        UserManager manager = ManagerService.getUserManager();

        TransactionHandler tha = null;

        try {
            tha = TransactionHandlerUtils.newTransactionHandler(dbIdent);
            tha.beginIfFirst();

            // A DatabaseException while reading the tree is only traced; attr stays null and
            // nothing is exported for this key, without any error.
            try {
                attr = manager.getAttributesFromAttributeTree(dbIdent, tha, bindname);
            } catch (DatabaseException ex) {
                logLogger.trace("", ex);    // NOSONAR
            }

            if (attr != null) {
                println(Level.INFO, "Exporting Attributes " + subDirectory + " to dir=" + reportDir);
                ExportImportHelper.exportXmlViewable(report, attributePath, attr, CPS_SUBDIRNAMES[attrKey], zipHandler);
                println(Level.INFO, "Exported Attributes " + subDirectory + " to dir=" + reportDir);
            }
        } finally {
            // Releases the transaction in every case, including when the export throws.
            TransactionHandlerUtils.cleanup(tha);
        }

        return nexLevel;
    }

    /**
     * Exports attribute refped by parameter.
     *
     * @param exportPath        The directory to save the xml data in.
     * @param dbName            The database name.
     * @param attributeRootPath The attribute tree path.
     * @param description       The description for the attribute.
     * @param zipHandler        IOLets
     */
    protected final boolean exportGenericAttribute(String exportPath, String dbName, String attributeRootPath, final String description, OutputHandler zipHandler) {
        boolean nextLevel = false;

        DBIdent dbIdent = DBIdent.fromAlias(dbName);
        ConfigurationManager manager = ManagerService.getConfigurationManager();
        TransactionHandler tha = null;

        try {
            tha = TransactionHandlerUtils.newTransactionHandler(dbIdent);
            tha.beginIfFirst();
            Attributes attrs = manager.getConfigurationForReadOnly(dbIdent, tha, 0);

            // The root is looked up by path in the configuration; if it is absent nothing is
            // written and no error is raised.
            Attribute root = BAO.Attributes().getNamedAttribute(attrs, attributeRootPath);

            if (root != null) {
                println(Level.DEBUG, "Exporting " + description);
                ExportImportHelper.exportXmlViewable(report, exportPath, root, description, zipHandler);
            }
        } finally {
            TransactionHandlerUtils.cleanup(tha);
        }
        return nextLevel;
    }

    private static String getSubDirectory(final int aKey) {
        String result = "";
        try {
            // An out-of-range key is caught and logged at info and yields "", so the caller's path
            // stays unchanged.
            result = CPS_SUBDIRS[aKey];
        } catch (Exception e) {
            logLogger.info("", e);
        }
        return result;
    }

    private static String getReportDirectory(final String path) {
        // Only labels log output; for example "out/event" becomes "<zip-archive>/out/event".
        String result = "<zip-archive>/" + path;
        return result;
    }

    /**
     * Get a bindname.
     *
     * @param prjID   The project id or null for the master project.
     * @param attrKey The special key of value used for the Cps.
     * @return The bindname.
     */
    private String getBindname(String prjID, final int attrKey) {
        String bindName;
        // Attribute rules take their bind name from AttributeRuleUtils; every other key uses its
        // subdirectory name, followed by "-" and the project id unless it is listed in
        // BIND_NAMES_WITHOUT_SUFFIX.
        if (attrKey == KEY_ATTRIBUTERULES) {
            bindName = AttributeRuleUtils.getTreeBindname(prjID);
        } else {
            bindName = CPS_SUBDIRNAMES[attrKey];
            if (!BIND_NAMES_WITHOUT_SUFFIX.contains(bindName)) {
                if (prjID == null) {
                    // A null project means the master project, so KEY_EVENTS with null gives
                    // "event-RDEMASTER", while "webcomponentsdef" stays without a suffix.
                    prjID = "RDEMASTER";
                }
                bindName = bindName + "-" + prjID;
            }
        }
        return bindName;
    }

}
