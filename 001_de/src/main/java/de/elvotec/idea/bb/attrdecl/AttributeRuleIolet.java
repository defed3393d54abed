package de.elvotec.idea.bb.attrdecl;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.exceptions.DatabaseException;
import de.elvotec.dbaccess.helper.visitors.DBReplicationVisitor;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.manager.ManagerService;
import de.elvotec.idea.bb.cache.ons.ObjectNamingService;
import de.elvotec.idea.bb.iolet.iolets.BaseIolet;
import de.elvotec.idea.bb.iolet.support.IoletResponseImpl;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.idea.bb.operations.OperationCallPipe;
import de.elvotec.idea.license.InternalLicensedObject;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.util.HashMap;

/**
 * The iolet of the attribute rules (alias IARULES): the rule tree of a project (parameter
 * "PROJECT_ID", the global tree without it) stored under the bind name of
 * {@link AttributeRuleUtils#getTreeBindname(String)} in the project's database and held in the
 * object naming service, and the rules of the tree as {@link OperationCallPipe}s, found through
 * the list bound under {@link AttributeRuleUtils#getListBindname(String)}.
 */
public class AttributeRuleIolet extends BaseIolet implements InternalLicensedObject {

	private static final Logger attribute_rulesLogger = LoggerFactory.getLogger(LoggerConstants.ATTRIBUTE_RULES);

	/** the request parameter of the project whose rules are meant */
	public static final String PARAM_PROJECT_ID = "PROJECT_ID";

	@Override
	public String[] getRequiredLicenseModules() {
		return new String[] { "RPAS" };
	}

	/**
	 * @return a copy of the rule tree (one child per rule), null if none is stored
	 */
	public IoletResponse doGetAttributeRuleTree(IoletSession session, IoletRequest request) throws Exception {
		Attribute tree = readRuleTree(request.getParameter(PARAM_PROJECT_ID), false);
		return new IoletResponseImpl(tree == null ? null : (Attribute) DBReplicationVisitor.defaultReplicate(tree));
	}

	/**
	 * The value of the request is the rule tree that replaces the stored one.
	 */
	public IoletResponse doSetAttributeRuleTree(IoletSession session, IoletRequest request) throws Exception {
		Attribute tree = request.getValue();
		String projectId = request.getParameter(PARAM_PROJECT_ID);
		AttributeRuleUtils.writeAttributeRuleTree(DBIdent.fromAlias(projectId), null, tree);
		return new IoletResponseImpl();
	}

	/**
	 * The value of the request is the rule name (rule:language for a rule with a language).
	 *
	 * @return the rule read from the rule tree, null if there is no rule of that name
	 */
	public IoletResponse doGetAttributeRule(IoletSession session, IoletRequest request) throws Exception {
		String ruleName = request.getValue();
		Attribute tree = readRuleTree(request.getParameter(PARAM_PROJECT_ID), false);
		Attribute ruleAttr = tree == null || ruleName == null ? null : BAO.Attribute().getChildByNameNoEx(tree, ruleName);
		return new IoletResponseImpl(ruleAttr == null ? null : new OperationCallPipe(ruleAttr));
	}

	/**
	 * The value of the request is the rule name; the rule is taken from the list of the rules of the
	 * tree, built once and kept until the tree is written again.
	 *
	 * @return the rule, null if there is no rule of that name
	 */
	public IoletResponse doFindAttributeRule(IoletSession session, IoletRequest request) throws Exception {
		String ruleName = request.getValue();
		HashMap<String, OperationCallPipe> rules = getRuleList(request.getParameter(PARAM_PROJECT_ID));
		return new IoletResponseImpl(rules.get(ruleName));
	}

	/**
	 * @param throwOnError whether a read error is thrown instead of answered as no tree
	 * @return the rule tree bound in the object naming service, else read from the database (and
	 *         bound), null if none is stored
	 */
	private static Attribute readRuleTree(String projectId, boolean throwOnError) {
		String treeBindname = AttributeRuleUtils.getTreeBindname(projectId);
		ObjectNamingService ons = ObjectNamingService.getInstance();
		Attribute tree = ons.lookup(treeBindname);
		if (tree == null) {
			try {
				tree = ManagerService.getUserManager().getAttributesFromAttributeTree(DBIdent.fromAlias(projectId), null, treeBindname);
			} catch (DatabaseException ex) {
				attribute_rulesLogger.info("attribute rules not read, project={}: {}", projectId, ex.toString());
				if (throwOnError) {
					throw ex;
				}
			}
			if (tree != null) {
				ons.bind(treeBindname, tree);
			}
		}
		return tree;
	}

	private static HashMap<String, OperationCallPipe> getRuleList(String projectId) {
		String listBindname = AttributeRuleUtils.getListBindname(projectId);
		ObjectNamingService ons = ObjectNamingService.getInstance();
		HashMap<String, OperationCallPipe> rules = ons.lookup(listBindname);
		if (rules == null) {
			rules = new HashMap<String, OperationCallPipe>();
			Attribute tree = readRuleTree(projectId, true);
			if (tree != null) {
				for (Attribute ruleAttr : BAO.Attribute().getChildIterator(tree)) {
					rules.put(ruleAttr.getName(), new OperationCallPipe(ruleAttr));
				}
			}
			ons.bind(listBindname, rules);
		}
		return rules;
	}
}
