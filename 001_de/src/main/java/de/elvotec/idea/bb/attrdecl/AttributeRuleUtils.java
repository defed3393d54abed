package de.elvotec.idea.bb.attrdecl;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.TransactionHandler;
import de.elvotec.dbaccess.helper.exceptions.DatabaseException;
import de.elvotec.dbaccess.helper.visitors.DBReplicationVisitor;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.manager.ManagerService;
import de.elvotec.dbaccess.manager.UserManager;
import de.elvotec.idea.bb.cache.ons.ObjectNamingService;
import de.elvotec.idea.bb.cache.ons.SimpleObjectNamingService;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

/**
 * Base-Logic for handling AttributeRuleTrees.
 */
@RevisionInfo(revision = "$Revision: 65647 $", name = "$Name: 16.0.0.687_201612052302 $")
public class AttributeRuleUtils {

    private static final Logger logLogger = LoggerFactory.getLogger(LoggerConstants.LOG);

    /**
     * Construction Prevention.
     */
    private AttributeRuleUtils() {
    }

    /**
     * Returns the base for the binding name to a attribute tree with the
     * list of rules for categories
     * @param projectId project id
     * @return the base
     */
    public static String getTreeBindnameBase(final String projectId) {
    
        // The master and user projects, as well as null, share one global, unsuffixed name.
        if (projectId == null || "RDEMASTER".equals(projectId)
                || "RDEUSER".equals(projectId)) {
            return "AttributeRulesTree";
        }
        return "AttributeRulesTree-";
    }

    /**
     * Returns bind name by project id
     * 
     * @param projectId
     *            the project id
     * @return bind name
     */
    public static String getTreeBindname(final String projectId) {
        final String base = getTreeBindnameBase(projectId);

        // Non-global projects get the id appended to the "-" base, for example
        // "AttributeRulesTree-P1".
        return ((projectId == null)
                || "RDEMASTER".equals(projectId)
                || "RDEUSER".equals(projectId)) ? base : base + projectId;
    }

    /**
     * Returns bind name by project id
     * @param projectId project id
     * @return bind name
     */
    public static String getListBindname(final String projectId) {
    
        String result = "AttributeRulesList";
    
        if (!((projectId == null) || "RDEMASTER".equals(projectId)
                || "RDEUSER".equals(projectId))) {
            // This uses the same global-project rule as getTreeBindname, for example
            // "AttributeRulesList-P1".
            result += "-" + projectId;
        }
        return result;
    }

    /**
     * For every rule with a language, replaces the last '_' in the rule name
     * by ':' if it is followed by exactly two characters.
     */
    public static void convertRulesPriorLS23(final Attribute rootAttr) {
    
        Attribute languageAttr;
        for (Attribute ruleAttr :
            BAO.Attribute().getChildIterator(rootAttr)) {
                languageAttr = BAO.Attribute().getChildByNameNoEx(ruleAttr,
                    "language");
                if (languageAttr != null) {
                    final String language = languageAttr.getValue();
                    if (language != null && language.length() != 0) {
                        final String ruleName = ruleAttr.getName().trim();
                        final int index = ruleName.lastIndexOf('_');
                        // substring(index) includes the '_', so a length of 3 means exactly two
                        // characters follow, for example "title_de" becomes "title:de".
                        if (index != -1
                            && (ruleName.substring(index)).length() == 3) {
                            final StringBuilder sb = new StringBuilder(ruleName);
                            sb.replace(index, index + 1, ":");
                            ruleAttr.setName(sb.toString());
                        }
                    }
                }
        }
    }

    public static void writeAttributeRuleTree(final DBIdent dbIdent,
            final TransactionHandler parentHandler, final Attribute attrTree) {
        // first delete the entry in the idea db...
        final String treeBindname = getTreeBindname(dbIdent.getProjectId());
        final String listBindname = getListBindname(dbIdent.getProjectId());
        // The tree is renamed to its bind name before being written and bound in the cache.
        attrTree.setName(treeBindname);
        final UserManager attManager = ManagerService.getUserManager();
        try {
            // A failed delete is only logged, and the write is still attempted.
            attManager.deleteAttributeTree(dbIdent, parentHandler, treeBindname);
        } catch (final DatabaseException ex) {
            logLogger.info("", ex);
        }
    
        // then write the tree to database
        try {
            // A replica is written so that the cached instance bound below is not the object
            // handed to the database layer.
            attManager.writeAttributeTree(dbIdent, parentHandler, treeBindname,
                    DBReplicationVisitor.defaultReplicate(attrTree));
        } catch (final DatabaseException ex) {
            logLogger.info("", ex);
            throw new IllegalStateException("Writing attribute tree failed: " + treeBindname, ex);
        }
    
        // last thing is, that the two caches should invalidate their entries.
        // for this we have to unbind both and rebind the attrTree to the
        // binder...
        final SimpleObjectNamingService simpleObjectNamingService =
                (SimpleObjectNamingService) Startup.getDiscoverSingleton().get(
                        ObjectNamingService.class);
        // Both names are unbound so cached entries are dropped; only the tree is rebound, and the
        // list is left to be rebuilt.
        simpleObjectNamingService.unbind(listBindname);
        simpleObjectNamingService.unbind(treeBindname);
        simpleObjectNamingService.bind(treeBindname, attrTree);
    }
}
