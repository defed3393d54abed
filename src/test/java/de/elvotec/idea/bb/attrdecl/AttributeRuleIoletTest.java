/*
 * Exercises the IARULES iolet by building requests as its callers do and calling its do-methods
 * directly on one shared instance. Before any test, a program and an iolet session are started,
 * and the UpperCase operation is registered in the registry; it is removed again at the end.
 * setTree writes a rule tree for a project, getTree reads it, and rule() either gets or finds a
 * rule by name. The tests cover three cases. The first stores the tree in the master database and
 * reads it back after the naming service has lost it. The second shows that a project without
 * rules yields null. The third shows that a failed read throws and is not remembered, so the rule
 * is found once the project's tree exists.
 */
package de.elvotec.idea.bb.attrdecl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.weldero.deliveryserver.RunningProgram;
import com.weldero.deliveryserver.configuration.api.RegistryService;
import com.weldero.deliveryserver.configuration.model.RegistryModificationBlock;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.exceptions.DatabaseException;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.manager.ManagerService;
import de.elvotec.idea.bb.cache.ons.ObjectNamingService;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.client.WebletSessionPoolType;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.idea.bb.iolet.support.IoletSessionImpl;
import de.elvotec.idea.bb.operations.OperationCallPipe;
import de.elvotec.idea.bb.operations.PipeOperationContext;
import de.elvotec.idea.util.MapParameterHandler;
import de.elvotec.liveserver.inlinefunction.BasicInlineFunctionParserDatas;
import de.elvotec.liveserver.inlinefunction.InlineFunctionUtils;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The attribute rules of the iolet IARULES as its callers ask for them (FormattingRuleTransportItem
 * writes the tree, AttributeFormatRulesUtils / the user CSV import read it, OperationCallPipe gets
 * and finds a rule) on the started program's master database.
 */
class AttributeRuleIoletTest {
	private static RunningProgram program;
	private static IoletSession session;
	/**
	 * One instance serves all tests and helpers.
	 */
	private static final AttributeRuleIolet iolet = new AttributeRuleIolet();

	@BeforeAll
	static void start() throws Exception {
		program = RunningProgram.start("attrrules-test");
		session = IoletSessionImpl.newInstance(WebletSessionPoolType.IDEA, "junit", null);
		// the operation the rules below call
		try (RegistryModificationBlock block = Startup.getDiscoverSingleton().get(RegistryService.class).beginModification()) {
			block.getParameterHandler().setParameter("reddot.idea.operations.UpperCase", "de.elvotec.idea.bb.operations.UpperCase");
			block.commitOnCleanup();
		}
	}

	@AfterAll
	static void stop() throws Exception {
		// Program stop sits in finally so it still runs if removing the registry entry fails.
		try (RegistryModificationBlock block = Startup.getDiscoverSingleton().get(RegistryService.class).beginModification()) {
			block.getParameterHandler().removeAttribute("reddot.idea.operations.UpperCase");
			block.commitOnCleanup();
		} finally {
			program.stop();
		}
	}

	/**
	 * Each rule gets a language and exactly one operation, op1, naming UpperCase; for example,
	 * ruleAttr("upper:de", "de") yields a rule that turns abc into ABC.
	 */
	private static Attribute ruleAttr(String name, String language) {
		Attribute rule = BAO.Attribute().newAttribute(name);
		BAO.Attribute().setAttrValue(rule, "language", language);
		BAO.Attribute().setAttrValue(rule, "operations.op1.pipeop-name", "UpperCase");
		return rule;
	}

	/** the request of FormattingRuleTransportItem.insertRule */
	private static void setTree(Attribute tree, String projectId) throws Exception {
		// The tree travels as the request's object and the project as a parameter.
		IoletRequest request = new IoletRequestImpl(IoletCache.IoletAlias.IARULES, "SetAttributeRuleTree", tree);
		request.setParameter("PROJECT_ID", projectId);
		iolet.doSetAttributeRuleTree(session, request);
	}

	/** the request of AttributeFormatRulesUtils.readFormatAndValidateRules */
	private static Attribute getTree(String projectId) throws Exception {
		IoletRequest request = new IoletRequestImpl(IoletCache.IoletAlias.IARULES, "GetAttributeRuleTree", null);
		// With no PROJECT_ID parameter the iolet uses its default tree, which the master project
		// shares, as the test at 217 and 224 relies on.
		if (projectId != null) {
			request.setParameter("PROJECT_ID", projectId);
		}
		return (Attribute) iolet.doGetAttributeRuleTree(session, request).getValue();
	}

	/** the requests of OperationCallPipe.getRuleByName / findRuleByName */
	private static OperationCallPipe rule(String method, String ruleName) throws Exception {
		IoletRequest request = new IoletRequestImpl(IoletCache.IoletAlias.IARULES, method, ruleName);
		// Any method name other than GetAttributeRule goes to doFindAttributeRule.
		Object value = "GetAttributeRule".equals(method) ? iolet.doGetAttributeRule(session, request).getValue()
				: iolet.doFindAttributeRule(session, request).getValue();
		return (OperationCallPipe) value;
	}

	@Test
	void ruleTreeIsStoredUnderItsBindNameAndItsRulesAreFound() throws Exception {
		Attribute tree = BAO.Attribute().newAttribute("AttributeRulesTree");
		BAO.Attribute().appendChild(tree, ruleAttr("upper:de", "de"));
		// the master project shares the global tree
		setTree(tree, "RDEMASTER");

		// stored in the master database under the global bind name
		Attribute stored = ManagerService.getUserManager().getAttributesFromAttributeTree(DBIdent.RDEMASTER, null, "AttributeRulesTree");
		assertNotNull(BAO.Attribute().getChildByNameNoEx(stored, "upper:de"));
		// read again from the database once the object naming service lost it
		ObjectNamingService.getInstance().unbind("AttributeRulesTree");
		assertNotNull(BAO.Attribute().getChildByNameNoEx(getTree(null), "upper:de"));

		OperationCallPipe got = rule("GetAttributeRule", "upper:de");
		assertEquals("upper:de", got.getName());
		assertEquals("de", got.getLanguage());
		OperationCallPipe found = rule("FindAttributeRule", "upper:de");
		assertEquals("upper:de", found.getName());
		// the rule runs its operations as the password check and the attribute dynament run it
		PipeOperationContext context = new PipeOperationContext(session, PipeOperationContext.CALLER_USER_IMPORT,
				InlineFunctionUtils.createInlineFunctionParser(new BasicInlineFunctionParserDatas(session, new MapParameterHandler())));
		assertEquals("ABC", found.execute("abc", context).getValue());
		// Get needs the exact name upper:de, so the plain upper returns null; an unknown name also
		// gives null from Find.
		assertNull(rule("GetAttributeRule", "upper"));
		assertNull(rule("FindAttributeRule", "nosuchrule"));

		// a new tree replaces the rules found before
		Attribute newTree = BAO.Attribute().newAttribute("AttributeRulesTree");
		BAO.Attribute().appendChild(newTree, ruleAttr("lower", ""));
		// Written without a project, this tree replaces the master one, so upper:de disappears and
		// only lower remains (one child, checked at 244).
		setTree(newTree, null);
		assertNull(rule("FindAttributeRule", "upper:de"));
		assertEquals("lower", rule("FindAttributeRule", "lower").getName());
		assertEquals(1, getTree(null).childsSize());
	}

	@Test
	void projectWithoutRulesHasNoTree() throws Exception {
		// An unknown project gives null, not an empty tree.
		assertNull(getTree("junitnorules"));
	}

	@Test
	void failedReadOfTheRulesIsNotKeptAsAnEmptyRuleList() throws Exception {
		// The timestamp gives each run its own project name, so no earlier database can answer the
		// first request.
		String project = "junitrules" + System.currentTimeMillis();
		IoletRequest request = new IoletRequestImpl(IoletCache.IoletAlias.IARULES, "FindAttributeRule", "upper");
		request.setParameter("PROJECT_ID", project);
		// the project's database cannot be read yet
		assertThrows(DatabaseException.class, () -> iolet.doFindAttributeRule(session, request));
		// Once the project exists and its tree is written under its bind name, the same request
		// that failed at 258 must now find the rule.
		DBIdent dbIdent = RunningProgram.addProject(project, "attribute rules project");
		try {
			Attribute tree = BAO.Attribute().newAttribute(AttributeRuleUtils.getTreeBindname(project));
			BAO.Attribute().appendChild(tree, ruleAttr("upper", ""));
			ManagerService.getUserManager().writeAttributeTree(dbIdent, null, AttributeRuleUtils.getTreeBindname(project), tree);
			assertEquals("upper", ((OperationCallPipe) iolet.doFindAttributeRule(session, request).getValue()).getName());
		} finally {
			// The project is removed even if an assertion fails.
			RunningProgram.removeProject(project);
		}
	}
}
