package de.elvotec.idea.log.reader;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.weblet.support.DSWebletRequest;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.lru.LRUHandler;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

@RevisionInfo(revision="$Revision: 68930 $", name="$Name: 16.0.0.687_201612052302 $")
public class LogFilterLRUHandler extends LRUHandler implements Serializable {
	
	private static final long serialVersionUID = -6813281976946107396L;

	/**
	 * LRU-name of the log filters
	 */
	public static final String LOG_FILTER_LRU_NAME = "log.filter";

	/**
	 * Name of the session referenced by {@link #LOG_FILTER_LRU_NAME}
	 */
	public static final String SESSION_LOG_FILTER_LRU = "reddot.lru." + LOG_FILTER_LRU_NAME;

	/**
	 * This token-separator will be used in order to split up the single properties composing the value.
	 * The properties are activation status, filter text and column.
	 *
	 * @see LRUHandler#putLRU(String, boolean)
	 */
	public static final String TOKEN_SEPARATOR = "~~~";

	/**
	 * Default constructor
	 *
	 * @param session a {@link de.elvotec.idea.bb.weblet.support.WebletSession} object.
	 */
	public LogFilterLRUHandler(WebletSession session) {
		super(LOG_FILTER_LRU_NAME, session);
	}

	/** {@inheritDoc} */
	public String getTokenSeparator() {
		return TOKEN_SEPARATOR;
	}

	/**
	 * putFilter
	 *
	 * @param criterion a {@link java.lang.String} object.
	 * @param content a {@link java.lang.String} object.
	 * @param valueUsed a int.
	 */
	public void putFilter(String criterion, String content, int valueUsed) {
		StringBuilder buffer = new StringBuilder();
		// The first part is "yes" or "no" depending only on whether criterion is null. The order
		// is activation~~~text~~~column, which is the order setFilter reads it back.
		buffer.append(criterion == null ? "no" : "yes").append(TOKEN_SEPARATOR);
		buffer.append(content).append(TOKEN_SEPARATOR);
		buffer.append(valueUsed);
		this.putLRU(buffer.toString(), true);
	}
	
	public void setFilter(DSWebletRequest req, ILogReaderControl control) {
		List<String> list = getLRUs();
		int i = 0;
		// Each stored filter becomes request parameters filtercheck, filterText and filterSelect,
		// each with the entry's index added, for example filterText0.
		for (Iterator<String> iter = list.listIterator(); iter.hasNext();) {
			control.addInitialFilter();
			String value = iter.next();
			int first = value.indexOf(TOKEN_SEPARATOR);
			int last = value.lastIndexOf(TOKEN_SEPARATOR);
			if (first >= 0 && last > first) {
				// The filter text lies between the first and the last separator, so it may be
				// empty or contain tildes.
				req.setParameter("filtercheck" + i, value.substring(0, first));
				req.setParameter("filterText" + i, value.substring(first + TOKEN_SEPARATOR.length(), last));
				req.setParameter("filterSelect" + i, value.substring(last + TOKEN_SEPARATOR.length()));
			} else {
				StringTokenizer tokenizer = new StringTokenizer(value, getTokenSeparator());
				
				setInRequest(tokenizer, req, "filtercheck", i);
				setInRequest(tokenizer, req, "filterText", i);
				setInRequest(tokenizer, req, "filterSelect", i);
			}
			
			i++;
		}
	}
	
	private void setInRequest(StringTokenizer tokenizer, DSWebletRequest req, String name, int idx) {
		String val = null;
		if (tokenizer.hasMoreTokens()) {
			val = tokenizer.nextToken();
		}
		// A missing token leaves the request parameter unchanged.
		if (val != null) {
			req.setParameter(name + idx, val);
		}
	}
}
