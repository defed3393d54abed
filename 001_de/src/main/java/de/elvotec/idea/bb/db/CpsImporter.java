/*
 * Imports attribute rule trees from XML: insertAttributeRules turns the element into an Attribute,
 * converts older rule formats and writes the tree in its own transaction, adding one to the object
 * count on success. isSystemDatabase tells whether an alias names a system database.
 */
package de.elvotec.idea.bb.db;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.TransactionHandler;
import de.elvotec.dbaccess.helper.imex.DBXmlImEx;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.utils.TransactionHandlerUtils;
import de.elvotec.idea.bb.attr.AttributeConstants;
import de.elvotec.idea.bb.attrdecl.AttributeRuleUtils;
import de.elvotec.idea.util.ExportImportBase;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.logging.model.Level;

import org.w3c.dom.Element;

/**
 * The Content Processing Service (CPS) importer.
 * <p/>
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class CpsImporter extends ExportImportBase implements AttributeConstants {

    private static final Logger logger = LoggerFactory.getLogger(LoggerConstants.TRANSPORT_PACKAGES);   // NOSON

    public void insertAttributeRules(final Element anElement, String projectId) {
        logger.trace("Insert attribute rules");
        // The conversion runs before the outer try, so a failure here propagates, while failures
        // after this point are logged at info and swallowed.
        Attribute attrRules = (Attribute) new DBXmlImEx().fromXml(anElement);
        DBIdent dbIdent = DBIdent.fromAlias(getDbAlias());
        TransactionHandler tha = null;
        boolean commit = false;

        try {
            try {
                tha = TransactionHandlerUtils.newTransactionHandler(dbIdent);
                tha.beginIfFirst();
                AttributeRuleUtils.convertRulesPriorLS23(attrRules);
                AttributeRuleUtils.writeAttributeRuleTree(dbIdent, tha, attrRules);
                // Set only after the write returned without throwing, so cleanup commits on
                // success and otherwise does not.
                commit = true;
                incObjects();
            } finally {
                if (tha != null) {
                    tha.cleanup(commit);
                    // The debug message appears only when the commit actually completed.
                    if (commit && tha.isCommitComplete()) {
                        println(Level.DEBUG, "Importing Attribute Formatting and Validation Rules");
                    }

                }
            }
        } catch (Exception ex) {
            logger.info("", ex);  // NOSONAR
        }
    }

    public boolean isSystemDatabase(String database) {
        // null counts as a system database, as do RDEMASTER and RDEUSER; any other alias gives
        // false.
        return (database == null || "RDEMASTER".equals(database) || "RDEUSER".equals(database));
    }

}
