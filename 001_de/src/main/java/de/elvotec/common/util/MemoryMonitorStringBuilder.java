/*
 * Wraps a private StringBuilder and forwards each append, insert, delete and length change to it,
 * returning this so calls can be chained. Because it is a CharSequence and an Appendable, it can
 * be passed wherever those are expected, and reads go to the same buffer. internString returns the
 * finished text as the pooled string instance, so equal texts kept in memory share one object,
 * while toString returns an ordinary new string.
 */
package de.elvotec.common.util;

/**
 * A string builder whose texts can be interned when done ({@link #internString()}), so repeated
 * texts kept in memory share one instance.
 */
public final class MemoryMonitorStringBuilder implements CharSequence, Appendable {

	private final StringBuilder sb;

	public MemoryMonitorStringBuilder() {
		sb = new StringBuilder();
	}

	public MemoryMonitorStringBuilder(String text) {
		// A null text starts the buffer with the four characters "null", the same text
		// StringBuilder.append(null) adds. Passing null straight to new StringBuilder would throw
		// a NullPointerException instead.
		sb = new StringBuilder(text == null ? "null" : text);
	}

	public MemoryMonitorStringBuilder(int capacity) {
		sb = new StringBuilder(capacity);
	}

	@Override
	public MemoryMonitorStringBuilder append(CharSequence text) {
		sb.append(text);
		return this;
	}

	@Override
	public MemoryMonitorStringBuilder append(CharSequence text, int start, int end) {
		sb.append(text, start, end);
		return this;
	}

	@Override
	public MemoryMonitorStringBuilder append(char c) {
		sb.append(c);
		return this;
	}

	public MemoryMonitorStringBuilder append(String text) {
		sb.append(text);
		return this;
	}

	/**
	 * Appends the text; with intern true the text is interned first (for texts that recur, such
	 * as URLs).
	 */
	public MemoryMonitorStringBuilder append(String text, boolean intern) {
		// The null check is needed because intern on null would throw. A null text still appends
		// "null" whether or not intern is true.
		sb.append(intern && text != null ? text.intern() : text);
		return this;
	}

	public MemoryMonitorStringBuilder append(Object value) {
		sb.append(value);
		return this;
	}

	public MemoryMonitorStringBuilder append(int value) {
		sb.append(value);
		return this;
	}

	public MemoryMonitorStringBuilder append(long value) {
		sb.append(value);
		return this;
	}

	public MemoryMonitorStringBuilder append(boolean value) {
		sb.append(value);
		return this;
	}

	public MemoryMonitorStringBuilder append(double value) {
		sb.append(value);
		return this;
	}

	public MemoryMonitorStringBuilder append(char[] chars) {
		sb.append(chars);
		return this;
	}

	public MemoryMonitorStringBuilder append(char[] chars, int offset, int len) {
		sb.append(chars, offset, len);
		return this;
	}

	public MemoryMonitorStringBuilder insert(int offset, String text) {
		sb.insert(offset, text);
		return this;
	}

	/**
	 * A length of 0 empties the buffer so it can be reused. A length longer than the current text
	 * pads the buffer with '\0' characters.
	 */
	public MemoryMonitorStringBuilder setLength(int length) {
		sb.setLength(length);
		return this;
	}

	public MemoryMonitorStringBuilder delete(int start, int end) {
		sb.delete(start, end);
		return this;
	}

	public int indexOf(String text) {
		return sb.indexOf(text);
	}

	public String substring(int start) {
		return sb.substring(start);
	}

	public String substring(int start, int end) {
		return sb.substring(start, end);
	}

	public boolean isEmpty() {
		return sb.length() == 0;
	}

	@Override
	public int length() {
		return sb.length();
	}

	@Override
	public char charAt(int index) {
		return sb.charAt(index);
	}

	@Override
	public CharSequence subSequence(int start, int end) {
		return sb.subSequence(start, end);
	}

	/**
	 * @return the text, interned
	 */
	public String internString() {
		// Each call builds a new string from the current buffer and returns the pooled instance
		// equal to it. Later changes to the builder do not affect strings already returned.
		return sb.toString().intern();
	}

	@Override
	public String toString() {
		return sb.toString();
	}
}
