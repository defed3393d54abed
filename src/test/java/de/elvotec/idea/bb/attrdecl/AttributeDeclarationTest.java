/*
 * Runs against a started program. It writes a one-rule SEARCHENGINE mapping into the master
 * database, reads it back in save format, and exports it in a transport package. It then restarts
 * the program and reads the mapping from the declaration service. The single test depends on this
 * order, because each step reads what the step before wrote. stop() writes an empty rules tree
 * afterwards.
 */
package de.elvotec.idea.bb.attrdecl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldero.deliveryserver.RunningProgram;

import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.TransactionHandler;
import de.elvotec.dbaccess.manager.ManagerService;
import de.elvotec.dbaccess.utils.TransactionHandlerUtils;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.idea.bb.attrdecl.AttributeDeclarationEntry;
import de.elvotec.idea.bb.client.WebletSessionPoolType;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.idea.bb.iolet.support.IoletSessionImpl;
import de.elvotec.xmaps.transport.TransportPackageController;
import de.elvotec.xmaps.transport.TransportPackageImExHelper;
import de.elvotec.xmaps.transport.itemimpl.SearchEnginesAttrTransportItem;

import java.io.File;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The global search engine field mapping (rule type SEARCHENGINE of the standard attribute
 * declaration of the master database) as the transport import writes it
 * (AttributeDeclarationUtils.writeAttributeTree): it is read back in the form of the mapping
 * dialogs, a transport package of the item "searchengineattr" carries it, and the attribute
 * declaration service holds it after the next start.
 */
class AttributeDeclarationTest {

	/**
	 * The attribute path that keys the rule in the written tree, in the transport item and in the
	 * map returned after the restart.
	 */
	private static final String PATH = "junit.declared";

	/**
	 * Reassigned by the restart inside the test, so stop() ends whichever program is running last.
	 */
	private static RunningProgram program;

	private static IoletSession session;

	@BeforeAll
	static void start() throws Exception {
		program = RunningProgram.start("attrdecl-test");
		// One iolet session serves both the write in the test and the one in stop().
		session = IoletSessionImpl.newInstance(WebletSessionPoolType.IDEA, "junit", null);
	}

	@AfterAll
	static void stop() throws Exception {
		// the master database keeps no mapping of this test
		AttributeDeclarationUtils.writeAttributeTree(session, DBIdent.RDEMASTER, null, BAO.Attribute().newAttribute("rules"),
				CommonAttributeRulesConstants.RuleType.SEARCHENGINE);
		program.stop();
	}

	@Test
	void searchEngineMappingIsStoredExportedAndReadAtTheNextStart() throws Exception {
		// A rules root with one child rule0 carrying path and stringvalue: the tree given to
		// writeAttributeTree here, and the one convertToSaveFormat yields back.
		Attribute rules = BAO.Attribute().newAttribute("rules");
		Attribute rule = BAO.Attribute().newAttribute("rule0");
		BAO.Attribute().appendChild(rules, rule);
		BAO.Attribute().setAttrValue(rule, "path", PATH);
		BAO.Attribute().setAttrValue(rule, "stringvalue", "junit_field");
		assertTrue(AttributeDeclarationUtils.writeAttributeTree(session, DBIdent.RDEMASTER, null, rules, CommonAttributeRulesConstants.RuleType.SEARCHENGINE));

		Attribute read;
		// The declaration is read inside its own transaction on the master database. beginIfFirst
		// starts it, and try-with-resources closes the handler once the read is done.
		try (TransactionHandler tha = TransactionHandlerUtils.newTransactionHandler(DBIdent.RDEMASTER)) {
			tha.beginIfFirst();
			read = AttributeMappingRulesUtils.getAttributeDeclaration(ManagerService.getAttributeDeclarationManager()
					.getStandardAttributeDeclaration(DBIdent.RDEMASTER, tha), CommonAttributeRulesConstants.RuleType.SEARCHENGINE);
		}
		// The save format has one child per rule, so the single written rule becomes one child
		// whose stringvalue is the field name.
		Attribute saved = AttributeMappingRulesUtils.convertToSaveFormat(read);
		assertEquals(1, saved.childsSize());
		assertEquals("junit_field", BAO.Attribute().getChildValueNoEx(saved.childsIterator().next(), "stringvalue"));

		// a package with the item selecting the mapping by path and field
		Attribute item = BAO.Attribute().newAttribute("item-0");
		BAO.Attribute().setAttrValue(item, "attr_assign_path", PATH);
		BAO.Attribute().setAttrValue(item, "attr_assign_fieldName", "junit_field");
		// The item sits under a node named by the transport item's type name, which in turn sits
		// under transportItemCategories of the package root.
		Attribute type = BAO.Attribute().newAttribute(SearchEnginesAttrTransportItem.TYPE_NAME);
		BAO.Attribute().appendChild(type, item);
		Attribute pkg = BAO.Attribute().newAttribute("pkg");
		Attribute categories = BAO.Attribute().newAttribute("transportItemCategories");
		BAO.Attribute().appendChild(pkg, categories);
		BAO.Attribute().appendChild(categories, type);
		// Writes searchengineattr.zip into the export directory of TransportPackageImExHelper,
		// where the next lines open it.
		new TransportPackageController().createTransportPackageZip(session, pkg, "searchengineattr.zip", "export", false, null);
		try (ZipFile zip = new ZipFile(new File(TransportPackageImExHelper.getExportDir(), "searchengineattr.zip"))) {
			// Only entry names are checked: some entry must end in
			// /data/SearchEngineAttribute.xml.
			assertTrue(zip.stream().anyMatch(entry -> entry.getName().endsWith("/data/SearchEngineAttribute.xml")));
		}

		// Stops and starts again under the same name, so the lookup below reads the mapping as the
		// service holds it after a new start.
		program.stop();
		program = RunningProgram.start("attrdecl-test");
		// The ACCESS_SE representation maps each path to a list of entries; the first entry for
		// PATH holds the field name.
		List<AttributeDeclarationEntry> entries = AttributeDeclarationUtils.getAttributeDeclaration(null,
				AttributeDeclarationConstants.RepresentationType.ACCESS_SE).get(PATH);
		assertEquals("junit_field", entries.get(0).getStringValue());
	}
}
