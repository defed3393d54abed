/*
 * Builds an XML export of a TaskQueueEntry whose action is Java-serialized and Base64-encoded,
 * then imports it again through DBXmlImEx. A record whose language value is a plain String comes
 * back unchanged. When the same slot holds a commons-lang3 MutablePair, the import must fail with
 * DatabaseException.
 */
package de.elvotec.dbaccess.helper.visitors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.weldero.deliveryserver.taskqueue.model.DocumentRecord;
import com.weldero.deliveryserver.taskqueue.model.SearchEngineTaskAction;

import de.elvotec.dbaccess.helper.exceptions.DatabaseException;
import de.elvotec.dbaccess.helper.imex.DBXmlImEx;
import de.elvotec.dbaccess.taskqueue.TaskQueueEntry;
import de.elvotec.idea.util.DOMHelper;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.Base64;

import org.apache.commons.lang3.tuple.MutablePair;
import org.junit.jupiter.api.Test;

/**
 * Reads exported objects back through the XML import of {@link DBExternalisationVisitor}.
 */
class DBExternalisationVisitorTest {

	/** @return an exported task queue entry whose action indexes a document with the given language value */
	private static String taskQueueEntryXml(Object languageValue) throws Exception {
		// The language value is typed Object so the test can put a class of any library into the
		// serialized object graph.
		DocumentRecord record = new DocumentRecord();
		record.getLanguages().put("indexer", languageValue);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The try-with-resources closes and flushes the stream before its bytes are read for the
		// Base64 text.
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(new SearchEngineTaskAction("news", SearchEngineTaskAction.Action.INSERT, record));
		}
		// The serialized action is the text content of rde:action inside a namespaced
		// TaskQueueEntry element with model-version 4.0.
		return "<rde:TaskQueueEntry xmlns:rde=\"http://www.elvotec.de/rde/ns\" model-version=\"4.0\"><rde:action>"
				+ Base64.getEncoder().encodeToString(bytes.toByteArray()) + "</rde:action></rde:TaskQueueEntry>";
	}

	@Test
	void serializedMemberReadsOnlyClassesOfTheProgramAndJava() throws Exception {
		TaskQueueEntry entry = new DBXmlImEx().fromXml(DOMHelper.parse(taskQueueEntryXml("de en")).getDocumentElement());
		assertEquals("de en", ((SearchEngineTaskAction) entry.getAction()).getDocumentRecord().getLanguages().get("indexer"));

		// MutablePair is serializable but comes from neither the program nor the JDK, so it is the
		// case that must be refused.
		String foreign = taskQueueEntryXml(MutablePair.of("de", "en"));
		assertThrows(DatabaseException.class, () -> new DBXmlImEx().fromXml(DOMHelper.parse(foreign).getDocumentElement()));
	}
}
