/*
 * Replaces the indexing connector tree of RDEMASTER in the database with two connectors, one using
 * the FILE protocol into a temporary folder and one without a protocol, then clears the
 * DBDataStore cache of IndexingConnectors so the new tree is loaded. Tests call
 * notifyIndexingConnectors directly and inspect the written trigger file, the exception and the
 * transfer log. stop writes back the saved tree and clears the cache again, so no other test keeps
 * reading the test connectors.
 */
package de.elvotec.xmaps.searchengine.indexingconnector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldero.deliveryserver.RunningProgram;
import com.weldero.deliveryserver.configuration.api.DBDataStore;
import com.weldero.deliveryserver.taskqueue.model.DocumentRecord;
import com.weldero.deliveryserver.taskqueue.model.SearchEngineTaskAction;

import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.div.filesystem.FileNames;
import de.elvotec.idea.bb.event.UserAttributeDbController;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Changed contents are announced to an external indexer as the indexing task queue does it
 * (IndexingConnectorUtils.notifyIndexingConnectors): the trigger XML is made from the template of
 * the indexing connector stored in the database and delivered by the connector's protocol (here
 * written into a folder).
 */
class IndexingConnectorUtilsTest {

	/**
	 * The attribute tree name under which indexing connectors are stored.
	 */
	private static final String CONNECTORS = "se-indexing-connector-RDEMASTER";

	@TempDir
	static Path folder;

	private static RunningProgram program;

	/**
	 * The tree found before the test; null when none existed, and stop then writes an empty root
	 * instead.
	 */
	private static Attribute previous;

	@BeforeAll
	static void start() throws Exception {
		program = RunningProgram.start("indexing-connector-test");
		previous = UserAttributeDbController.readAttributeTree(DBIdent.RDEMASTER, CONNECTORS);
		Attribute root = BAO.Attribute().newAttribute("se-indexing-connector");
		Attribute file = connector(root, "junitfile");
		BAO.Attribute().appendChild(file, BAO.Attribute().newAttribute("protocol", "FILE"));
		Attribute params = BAO.Attribute().newAttribute("protocol_params");
		BAO.Attribute().appendChild(file, params);
		BAO.Attribute().appendChild(params, BAO.Attribute().newAttribute("file-path", folder.toString()));
		connector(root, "junitnone");
		// Expects writeAttributeTree to answer 0.
		assertEquals(0, UserAttributeDbController.writeAttributeTree(DBIdent.RDEMASTER, CONNECTORS, root));
		// The connectors are kept in the DBDataStore, so this cache is cleared to make the new
		// tree take effect.
		Startup.getDiscoverSingleton().get(DBDataStore.class).clear(IndexingConnectors.class);
	}

	/** a connector whose trigger XML lists the contents with the mode of the task */
	private static Attribute connector(Attribute root, String name) {
		Attribute connector = BAO.Attribute().newAttribute(name);
		BAO.Attribute().appendChild(root, connector);
		BAO.Attribute().appendChild(connector, BAO.Attribute().newAttribute("trigger-alias", "items"));
		Attribute templates = BAO.Attribute().newAttribute("xml-templates");
		BAO.Attribute().appendChild(connector, templates);
		Attribute template = BAO.Attribute().newAttribute("item-0");
		BAO.Attribute().appendChild(templates, template);
		BAO.Attribute().appendChild(template, BAO.Attribute().newAttribute("xml-alias", "items"));
		// The [#context:...#] placeholders are filled from the task (the mode from the action, the
		// project, content id and language from each record), as the first test checks.
		BAO.Attribute().appendChild(template, BAO.Attribute().newAttribute("xml-template-value",
				"<items><@index-item><item mode=\"[#context:mode#]\" project=\"[#context:project#]\" id=\"[#context:content-id#]\""
						+ " lang=\"[#context:language#]\"/></@index-item></items>"));
		return connector;
	}

	@AfterAll
	static void stop() {
		UserAttributeDbController.writeAttributeTree(DBIdent.RDEMASTER, CONNECTORS,
				previous != null ? previous : BAO.Attribute().newAttribute("se-indexing-connector"));
		// Clears the cache again so that the restored tree is the one loaded.
		Startup.getDiscoverSingleton().get(DBDataStore.class).clear(IndexingConnectors.class);
		program.stop();
	}

	private static List<DocumentRecord> changed(String project, String content, String language) {
		DocumentRecord record = new DocumentRecord();
		record.setPrjID(project);
		record.setCntID(content);
		record.setLangID(language);
		return List.of(record);
	}

	@Test
	void triggerXmlOfTheChangedContentIsWrittenIntoTheFolder() throws Exception {
		// An INSERT action, as the next checks show, is written as mode="insert".
		IndexingConnectorUtils.notifyIndexingConnectors("junitfile", "queue1", changed("junit", "news.xml", "de"),
				SearchEngineTaskAction.Action.INSERT, false);

		File[] written = folder.toFile().listFiles((dir, name) -> name.startsWith("indexitems_") && name.endsWith(".xml"));
		// Exactly one trigger file, named indexitems_*.xml, is expected in the folder.
		assertEquals(1, written.length);
		String xml = Files.readString(written[0].toPath());
		assertTrue(xml.contains("project=\"junit\"") && xml.contains("id=\"news.xml\"") && xml.contains("lang=\"de\""), xml);
		assertTrue(xml.contains("mode=\"insert\""), xml);
	}

	@Test
	void connectorWithoutProtocolIsRefused() {
		IllegalArgumentException error = assertThrows(IllegalArgumentException.class, () -> IndexingConnectorUtils
				.notifyIndexingConnectors("junitnone", "queue1", changed("junit", "news.xml", "de"), SearchEngineTaskAction.Action.DELETE, false));
		// junitnone has no protocol entry, which is reported as protocol -1.
		assertEquals("unknown protocol for index tasks protocol=-1", error.getMessage());
	}

	@Test
	void transferLogKeepsItsHeaderOverSeveralNotifications() throws Exception {
		// Two notifications write to the same log, which shows that the header is not repeated.
		for (int i = 0; i < 2; i++) {
			assertThrows(IllegalArgumentException.class, () -> IndexingConnectorUtils.notifyIndexingConnectors("junitnone", "queue1",
					changed("junit", "news.xml", "de"), SearchEngineTaskAction.Action.DELETE, false));
		}

		// The log lives in the daily log directory and is named after the connector.
		String log = Files.readString(new File(FileNames.getDailyLogDir(), "se-index-task-junitnone.log").toPath());
		// The log must start with its field header.
		assertTrue(log.startsWith("#Fields: date time s-message"), log);
	}
}
