package de.elvotec.idea.util;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Splits a text at a separator; a separator between delimiters (quote characters such as '"')
 * does not split, and the delimiters around a token are removed.
 */
public class DelimitingStringTokenizer {

	private String text;
	private String separator;
	private String delimiters;
	private int position;

	/**
	 * @param separator  the separator (";" if null or empty)
	 * @param delimiters the quote characters, or null for none
	 */
	public DelimitingStringTokenizer(String text, String separator, String delimiters) {
		reinitialize(text, separator, delimiters);
	}

	/**
	 * Starts anew on another text.
	 */
	public final void reinitialize(String newText, String newSeparator, String newDelimiters) {
		this.text = newText == null ? "" : newText;
		this.separator = BasicStringTool.isEmptyString(newSeparator) ? ";" : newSeparator;
		this.delimiters = newDelimiters == null ? "" : newDelimiters;
		this.position = 0;
	}

	/**
	 * @return true while there is a token (an empty text has none)
	 */
	public boolean hasNextToken() {
		// After the last token the position is text.length() + 1. A position equal to the length
		// means an empty token after a final separator, so "a;" gives "a" and "".
		return position <= text.length() && !(position == 0 && text.isEmpty());
	}

	/**
	 * @return the next token
	 */
	public String nextToken() {
		StringBuilder sb = new StringBuilder();
		char quote = 0;
		int i = position;
		while (i < text.length()) {
			char c = text.charAt(i);
			// Inside quotes the separator does not split, and only the same quote character
			// closes. An unclosed quote runs to the end of the text.
			if (quote != 0) {
				if (c == quote) {
					quote = 0;
				} else {
					sb.append(c);
				}
				i++;
			} else if (delimiters.indexOf(c) >= 0) {
				quote = c;
				i++;
			} else if (text.startsWith(separator, i)) {
				break;
			} else {
				sb.append(c);
				i++;
			}
		}
		// Skips the separator that ended the token.
		position = i + separator.length();
		if (i >= text.length()) {
			// At the end of the text, moves past the length so that hasNextToken turns false.
			position = text.length() + 1;
		}
		return sb.toString();
	}

	/**
	 * @param target the collection to add to, or null for a new list
	 * @param trim   true to trim the tokens
	 * @return the remaining tokens
	 */
	public Collection<String> getAllTokens(Collection<String> target, boolean trim) {
		Collection<String> result = target == null ? new ArrayList<>() : target;
		while (hasNextToken()) {
			String token = nextToken();
			result.add(trim ? token.trim() : token);
		}
		return result;
	}
}
