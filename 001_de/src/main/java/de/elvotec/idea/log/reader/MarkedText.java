package de.elvotec.idea.log.reader;

/**
 * A piece of a text line, marked if it is a search hit.
 */
public class MarkedText {

	private final String text;
	private final boolean marked;

	public MarkedText(String text, boolean marked) {
		this.text = text;
		this.marked = marked;
	}

	public String getText() {
		return text;
	}

	public boolean isMarked() {
		return marked;
	}

	@Override
	public String toString() {
		// A marked piece shows in brackets, for example "[error]"; unmarked text is shown as it
		// is.
		return marked ? "[" + text + "]" : text;
	}
}
