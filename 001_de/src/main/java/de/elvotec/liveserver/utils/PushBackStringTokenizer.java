package de.elvotec.liveserver.utils;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.StringTokenizer;

/**
 * A string tokenizer whose tokens can be pushed back to be read again.
 */
public class PushBackStringTokenizer extends StringTokenizer {

	/**
	 * A stack: the token pushed last is read first.
	 */
	private final Deque<String> pushedBack = new ArrayDeque<>();

	public PushBackStringTokenizer(String text, String delimiters) {
		// A null text gives a tokenizer without tokens.
		super(text == null ? "" : text, delimiters);
	}

	@Override
	public boolean hasMoreTokens() {
		return !pushedBack.isEmpty() || super.hasMoreTokens();
	}

	@Override
	public String nextToken() {
		return pushedBack.isEmpty() ? super.nextToken() : pushedBack.pop();
	}

	@Override
	public boolean hasMoreElements() {
		return hasMoreTokens();
	}

	@Override
	public Object nextElement() {
		return nextToken();
	}

	@Override
	public int countTokens() {
		// Pushed-back tokens count as well as the ones not yet read.
		return pushedBack.size() + super.countTokens();
	}

	/**
	 * Makes the token the next one to be read.
	 */
	public void pushBack(String token) {
		// Any string may be pushed back, also one never read from the text.
		pushedBack.push(token);
	}
}
