/*
 * Logs event parameters at debug level, one line per entry, when the event logger has debug
 * enabled. Strings, Integers and Longs are logged as their text. Any other non-null value is
 * logged by its class name, then converted to XML and pretty-printed line by line through
 * logAsXml.
 */
package de.elvotec.api.common.event;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.ReadLineLimiter;
import de.elvotec.idea.util.DOMHelper;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.mlsupport.dom.support.XmlConvertableHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

@RevisionInfo(revision="$Revision: 64345 $",name="$Name: 16.0.0.687_201612052302 $")
public class StandardEventActions {
	/**
	 * Receives the exception when one entry cannot be dumped; the event lines themselves go to
	 * eventLogger.
	 */
	private static Logger logLogger = LoggerFactory.getLogger(LoggerConstants.LOG);
	private static Logger eventLogger = LoggerFactory.getLogger(LoggerConstants.EVENT);

	/**
	 * Uility function for logging event parameters
	 * 
	 * dump the contents of event parameters (for debugging)
	 * paramMap the parameters, provided by the discovery system
	 */
	public void dumpEventParametersToLogfile(Map<String,?> paramMap) {
		// Nothing is built or logged when debug is off or the map is null or empty.
		if (eventLogger.isDebugEnabled() && paramMap != null && !paramMap.isEmpty()) {

			Iterator<?> iterator = paramMap.entrySet().iterator();
			while (iterator.hasNext()) {
				// The try sits inside the loop, so an IOException from one entry is logged and the
				// remaining entries are still dumped.
				try {
					@SuppressWarnings("unchecked")
					Map.Entry<String, Object> parameter = (Entry<String, Object>) iterator.next();
					String key = parameter.getKey();

					Object item = parameter.getValue();

					// Entries with null values are skipped entirely.
					if(item != null) {
						String value = null;

						if (item instanceof String || item instanceof Integer || item instanceof Long) {
							value = item.toString();
						}
						// value stays null for other types, so the class name is logged in its
						// place.
						eventLogger.debug("dumpEvent {}={}",key, value == null ? item.getClass().getName() : value);
						if(value == null) {
							logAsXml(item);
						}
					}
				}
				catch (IOException e) {
					eventLogger.debug("*** dumpEvent failed");
					logLogger.info("StandardEventActions.dumpEventParametersToLogfile", e);
				}
			}

		}
	}

	/**
	 * Converts the item into a node of a new document, pretty-prints it, and reads the text back
	 * line by line so each line becomes a separate debug message.
	 */
	private void logAsXml(Object item) throws IOException {
		Document document = DOMHelper.newDocument();
		Node node = XmlConvertableHelper.toXmlNode(item,document);
		StringWriter writer = new StringWriter();
		writer.write(DOMHelper.prettyPrint(node,null,false));
		BufferedReader reader = new BufferedReader(new StringReader(writer.toString()));
		String line = ReadLineLimiter.readLine(reader,-1);
		while(line != null) {
			eventLogger.debug("dumpEvent {}", line);
			line = ReadLineLimiter.readLine(reader,-1);
		}
	}

}
