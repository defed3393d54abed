/*
 * Stores log configuration entries in the base handler's LRU list under the name
 * log.configuration, each one encoded as criterion, yes or no, and content joined by ~~~.
 * getLRUMap decodes the stored strings into a map from the first token to the second.
 * getLogTabSize reads the third token of the first stored entry as an int.
 */
package de.elvotec.idea.log.reader;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.log.Console;
import de.elvotec.idea.lru.LRUHandler;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

@RevisionInfo(revision="$Revision: 68930 $", name="$Name: 16.0.0.687_201612052302 $")
public final class LogConfigurationLRUHandler extends LRUHandler implements Serializable {

	private static final long serialVersionUID = 6420400780761959304L;

	public static final String LOG_CONFIGURATION_LRU_NAME = "log.configuration";

	/**
	 * The session key works out to reddot.lru.log.configuration.
	 */
	public static final String SESSION_LOG_CONFIGURATION_LRU = "reddot.lru." + LOG_CONFIGURATION_LRU_NAME;

	public static final String TOKEN_SEPARATOR = "~~~";

	/**
	 * Default constructor
	 *
	 * @param session a {@link de.elvotec.idea.bb.weblet.support.WebletSession} object.
	 */
	public LogConfigurationLRUHandler(WebletSession session) {
		super(LOG_CONFIGURATION_LRU_NAME, session);
	}

	/** {@inheritDoc} */
	public String getTokenSeparator() {
		return TOKEN_SEPARATOR;
	}

	/**
	 * Puts a new LRU value into the lru list
	 *
	 * @param criterion a {@link java.lang.String} object.
	 * @param valueUsed a boolean.
	 * @param content a {@link java.lang.String} object.
	 */
	public void putConfiguration(String criterion, boolean valueUsed, String content) {
		StringBuilder buffer = new StringBuilder();
		buffer.append(criterion).append(TOKEN_SEPARATOR);
		buffer.append(valueUsed ? "yes" : "no").append(TOKEN_SEPARATOR);
		buffer.append(content);
		// For example, criterion size, true and content 20 are stored as size~~~yes~~~20.
		this.putLRU(buffer.toString(), true);
	}

	public Map<String, String> getLRUMap() {
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (String value : this.getLRUs()) {
			// StringTokenizer treats each tilde as a delimiter and skips empty tokens, so a tilde
			// inside a field splits that field, and an empty criterion moves the later tokens one
			// place left.
			StringTokenizer tokenizer = new StringTokenizer(value, getTokenSeparator());
			// An entry made only of tildes, or an empty one, makes nextToken throw
			// NoSuchElementException.
			String name = tokenizer.nextToken();
			String status = null;

			if (tokenizer.hasMoreTokens())
				status = tokenizer.nextToken();
			// Entries without a second token are skipped. A repeated name takes the latest status
			// but keeps its first position in the LinkedHashMap.
			if (name != null && status != null) {
				map.put(name, status);
			}
		}
		if (map.isEmpty()) {
			// Callers get null rather than an empty map when no entry decodes.
			map = null;
		}
		return map;
	}
	
	public int getLogTabSize() {
		int size = -1;
		
		List<String> list = getLRUs();
		if (list != null && !list.isEmpty()) {
			String sizeStr = null;
			
			// Only the first entry in the list is read.
			String value = list.get(0);
			StringTokenizer tokenizer = new StringTokenizer(value, getTokenSeparator());
			tokenizer.nextToken();
			if (tokenizer.hasMoreTokens()) {
				tokenizer.nextToken();
			}
			if (tokenizer.hasMoreTokens()) {
				sizeStr = tokenizer.nextToken();
			}
			
			if (sizeStr != null) {
				try {
					// A non-numeric third token is printed to Console.ignore and the result stays
					// -1, and a missing third token also gives -1.
					size = Integer.parseInt(sizeStr);
				} catch (NumberFormatException ex) {
					ex.printStackTrace(Console.ignore);
				}
			}
		}
		return size;
	}
}
