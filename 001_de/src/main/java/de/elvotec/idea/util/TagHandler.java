package de.elvotec.idea.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Scans a text (HTML or XML) tag by tag without parsing it into a tree. After a successful
 * {@link #nextTag(String)} the current tag is described by its type, name, text and positions
 * (start position = index of '&lt;', end position = index after '&gt;').
 */
public class TagHandler {

	/**
	 * Kinds of tags.
	 */
	public enum TagType {
		START, END, EMPTY, CDATA, COMMENT, PROCESSINGINSTRUCTION, DECLARATION
	}

	/**
	 * The text a tag handler scans.
	 */
	public static final class ContentWrapper {
		private final CharSequence content;

		private ContentWrapper(CharSequence content) {
			this.content = content == null ? "" : content;
		}

		public static ContentWrapper wrap(CharSequence content) {
			return new ContentWrapper(content);
		}

		@Override
		public String toString() {
			return content.toString();
		}
	}

	/**
	 * An attribute of a tag. The value is kept as written (with its quotes) and as raw value
	 * (without quotes, entities not resolved); both can be changed by filters.
	 */
	public static final class Attribute {
		private final String name;
		private String value;
		private String rawValue;
		private final String delimiter;

		Attribute(String name, String rawValue, String delimiter) {
			this.name = name;
			this.rawValue = rawValue;
			this.delimiter = delimiter == null ? "" : delimiter;
			// Rebuilt from delimiter and raw value, e.g. raw a with delimiter " gives "a" in
			// quotes; afterwards setRawValue does not change value, nor the reverse.
			this.value = rawValue == null ? null : this.delimiter + rawValue + this.delimiter;
		}

		public String getName() {
			return name;
		}

		/**
		 * @return the value without quotes, as written (null for an attribute without value)
		 */
		public String getRawValue() {
			return rawValue;
		}

		public void setRawValue(String rawValue) {
			this.rawValue = rawValue;
		}

		/**
		 * @return the value as written, with its quotes
		 */
		public String getValue() {
			return value;
		}

		/**
		 * @param value the value as it is to be written, with quotes (null to drop the value)
		 */
		public void setValue(String value) {
			this.value = value;
		}

		/**
		 * @return the quote character of the value ("" if it was not quoted)
		 */
		public String getDelimiter() {
			return delimiter;
		}
	}

	/**
	 * The attributes of a tag, in the order written.
	 */
	public static final class Attributes implements Iterable<Attribute> {
		private final List<Attribute> attributes = new ArrayList<>();

		/**
		 * @return the attribute of the name (ignoring case), or null
		 */
		public int size() {
			return attributes.size();
		}

		public Attribute getAttribute(int index) {
			// An index out of range gives null rather than an exception.
			return index >= 0 && index < attributes.size() ? attributes.get(index) : null;
		}

		public Attribute getAttribute(String name) {
			for (Attribute attribute : attributes) {
				// With duplicate names the first one written wins.
				if (attribute.getName().equalsIgnoreCase(name)) {
					return attribute;
				}
			}
			return null;
		}

		public List<Attribute> getAttributes() {
			// The live list: changes to it change these attributes.
			return attributes;
		}

		@Override
		public java.util.Iterator<Attribute> iterator() {
			return attributes.iterator();
		}
	}

	private String content = "";
	private int position;
	private String nameSpace;

	private TagType tagType;
	private String tagName;
	private String tagText;
	/**
	 * -1 means no tag has been found yet.
	 */
	private int startPositionTag = -1;
	private int endPositionTag = -1;
	/**
	 * The element positions stay -1 until getEndTag finds an element; every scan resets them.
	 */
	private int startPositionStartTag = -1;
	private int endPositionEndTag = -1;
	private int endPositionStartTag = -1;
	private int startPositionEndTag = -1;
	private String tagValue;

	public TagHandler() {
	}

	public void setContent(String content) {
		this.content = content == null ? "" : content;
		// Reset so positions from the previous text are not read against the new one.
		reset();
	}

	public void setContentWrapper(ContentWrapper wrapper) {
		setContent(wrapper == null ? "" : wrapper.toString());
	}

	/**
	 * Starts the scan at the beginning of the text.
	 */
	public void reset() {
		position = 0;
		tagType = null;
		tagName = null;
		tagText = null;
		startPositionTag = -1;
		endPositionTag = -1;
		startPositionStartTag = -1;
		endPositionEndTag = -1;
		endPositionStartTag = -1;
		startPositionEndTag = -1;
		tagValue = null;
	}

	/**
	 * @param prefix only tags whose names start with the prefix are found (null for all)
	 */
	public void setTagNameSpace(String prefix) {
		this.nameSpace = prefix;
	}

	/**
	 * Moves to the next tag (of any type) with the name (null for any name; CDATA sections,
	 * comments and declarations have no name and are found only with null).
	 *
	 * @return false if there is none
	 */
	public boolean nextTag(String name) {
		while (scan()) {
			if (matches(name)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Moves to the next start (or empty) tag with the name (null for any).
	 *
	 * @return false if there is none
	 */
	public boolean nextStartTag(String name) {
		while (scan()) {
			if ((tagType == TagType.START || tagType == TagType.EMPTY) && matches(name)) {
				return true;
			}
		}
		return false;
	}

	private boolean matches(String name) {
		if (tagName == null) {
			// Nameless tags (CDATA, comments, declarations, processing instructions) match only
			// when neither a name nor a prefix is asked for.
			return name == null && nameSpace == null;
		}
		if (nameSpace != null && !tagName.startsWith(nameSpace)) {
			return false;
		}
		// The prefix is compared case-sensitively, the name ignoring case.
		return name == null || name.equalsIgnoreCase(tagName);
	}

	/**
	 * Reads the next tag from the current position.
	 */
	private boolean scan() {
		int start = content.indexOf('<', position);
		// Skips a '<' not followed by '!', '?', '/', a letter or '_', such as in "a < b", and a
		// '<' at the very end of the text.
		while (start >= 0) {
			if (start + 1 < content.length()) {
				char c = content.charAt(start + 1);
				if (c == '!' || c == '?' || c == '/' || Character.isLetter(c) || c == '_') {
					break;
				}
			}
			start = content.indexOf('<', start + 1);
		}
		if (start < 0) {
			position = content.length();
			return false;
		}
		int end;
		String name = null;
		TagType type;
		// CDATA and comments are tested before the general "<!" declaration branch, which would
		// catch them too.
		if (content.startsWith("<![CDATA[", start)) {
			type = TagType.CDATA;
			end = endOf("]]>", start);
		} else if (content.startsWith("<!--", start)) {
			type = TagType.COMMENT;
			end = endOf("-->", start);
		} else if (content.charAt(start + 1) == '!') {
			type = TagType.DECLARATION;
			end = endOf(">", start);
		} else if (content.charAt(start + 1) == '?') {
			type = TagType.PROCESSINGINSTRUCTION;
			end = endOf("?>", start);
		} else {
			end = tagEnd(start);
			boolean isEnd = content.charAt(start + 1) == '/';
			// A '/' just before the closing '>' marks an empty tag: "<br/>" has end 5 and '/' at
			// index 3.
			boolean isEmpty = !isEnd && end >= 2 && content.charAt(end - 2) == '/';
			type = isEnd ? TagType.END : isEmpty ? TagType.EMPTY : TagType.START;
			int nameStart = start + (isEnd ? 2 : 1);
			int nameEnd = nameStart;
			// The name ends at whitespace, '>' or '/': "<a href=x>" gives "a".
			while (nameEnd < end - 1 && !Character.isWhitespace(content.charAt(nameEnd)) && content.charAt(nameEnd) != '>'
					&& content.charAt(nameEnd) != '/') {
				nameEnd++;
			}
			name = content.substring(nameStart, nameEnd);
		}
		tagType = type;
		tagName = name;
		startPositionTag = start;
		endPositionTag = end;
		// The tag text drops '<' and the last character of the tag: "<a x='1'>" gives "a x='1'".
		tagText = content.substring(start + 1, Math.max(start + 1, end - 1));
		tagValue = null;
		startPositionStartTag = -1;
		endPositionEndTag = -1;
		endPositionStartTag = -1;
		startPositionEndTag = -1;
		// The next scan continues after the whole tag, so tags inside a comment or CDATA section
		// are never reported.
		position = end;
		return true;
	}

	private int endOf(String terminator, int start) {
		int index = content.indexOf(terminator, start + 2);
		// Without its terminator the tag runs to the end of the text.
		return index < 0 ? content.length() : index + terminator.length();
	}

	/**
	 * @return the index after the '&gt;' of the tag at start, quotes respected
	 */
	private int tagEnd(int start) {
		char quote = 0;
		for (int i = start + 1; i < content.length(); i++) {
			char c = content.charAt(i);
			// A '>' inside a quoted value does not end the tag, as in <a title="x>y">.
			if (quote != 0) {
				if (c == quote) {
					quote = 0;
				}
			} else if (c == '"' || c == '\'') {
				quote = c;
			} else if (c == '>') {
				return i + 1;
			}
		}
		return content.length();
	}

	/**
	 * For the current start tag, moves to its end tag (nested tags of the same name respected)
	 * and sets the tag value (the text between) and the positions of the whole element.
	 *
	 * @return false if the current tag is no start tag or has no end tag
	 */
	public boolean getEndTag() {
		// An empty tag is its own element: its value is "" and all element positions lie within
		// the tag.
		if (tagType == TagType.EMPTY) {
			startPositionStartTag = startPositionTag;
			endPositionEndTag = endPositionTag;
			endPositionStartTag = endPositionTag;
			startPositionEndTag = endPositionTag;
			tagValue = "";
			return true;
		}
		if (tagType != TagType.START || tagName == null) {
			return false;
		}
		String name = tagName;
		int elementStart = startPositionTag;
		int valueStart = endPositionTag;
		String savedNameSpace = nameSpace;
		nameSpace = null;
		int depth = 1;
		try {
			while (scan()) {
				// Only start tags of the same name (ignoring case) raise the depth, so in
				// "<a><a></a></a>" the second </a> closes the first <a>; empty tags leave it
				// unchanged.
				if (tagName != null && tagName.equalsIgnoreCase(name)) {
					if (tagType == TagType.START) {
						depth++;
					} else if (tagType == TagType.END) {
						depth--;
						if (depth == 0) {
							startPositionStartTag = elementStart;
							endPositionEndTag = endPositionTag;
							endPositionStartTag = valueStart;
							startPositionEndTag = startPositionTag;
							tagValue = content.substring(valueStart, startPositionTag);
							return true;
						}
					}
				}
			}
			// On failure the position is at the end of the text and the current tag is the last
			// one scanned, not the start tag.
			return false;
		} finally {
			nameSpace = savedNameSpace;
		}
	}

	/**
	 * @return the attributes of the current tag
	 */
	public Attributes getTagParameters() {
		Attributes result = new Attributes();
		if (tagText == null || tagName == null) {
			return result;
		}
		String text = tagText;
		// Attributes are read after the first occurrence of the name in the tag text.
		int i = text.indexOf(tagName) + tagName.length();
		while (i < text.length()) {
			// '/' is skipped as a separator, so the closing slash of "<br x/>" is no attribute.
			while (i < text.length() && (Character.isWhitespace(text.charAt(i)) || text.charAt(i) == '/')) {
				i++;
			}
			int nameStart = i;
			while (i < text.length() && !Character.isWhitespace(text.charAt(i)) && text.charAt(i) != '=' && text.charAt(i) != '/') {
				i++;
			}
			if (nameStart == i) {
				break;
			}
			String name = text.substring(nameStart, i);
			while (i < text.length() && Character.isWhitespace(text.charAt(i))) {
				i++;
			}
			String value = null;
			String delimiter = "";
			if (i < text.length() && text.charAt(i) == '=') {
				i++;
				while (i < text.length() && Character.isWhitespace(text.charAt(i))) {
					i++;
				}
				if (i < text.length() && (text.charAt(i) == '"' || text.charAt(i) == '\'')) {
					char quote = text.charAt(i);
					delimiter = String.valueOf(quote);
					int valueEnd = text.indexOf(quote, i + 1);
					// An unclosed quote takes the rest of the tag text as value.
					if (valueEnd < 0) {
						valueEnd = text.length();
					}
					value = text.substring(i + 1, valueEnd);
					i = Math.min(text.length(), valueEnd + 1);
				} else {
					int valueStart = i;
					while (i < text.length() && !Character.isWhitespace(text.charAt(i))) {
						i++;
					}
					value = text.substring(valueStart, i);
				}
			}
			// An attribute without '=' gets null as value and raw value.
			result.attributes.add(new Attribute(name, value, delimiter));
		}
		return result;
	}

	/**
	 * @return the attributes of the current tag (like {@link #getTagParameters()})
	 */
	public Attributes getAttributes() {
		return getTagParameters();
	}

	/**
	 * Continues the scan at the index.
	 */
	public void setPosition(int index) {
		// Clamped to 0 .. length of the text.
		position = Math.max(0, Math.min(index, content.length()));
	}

	public TagType getTagType() {
		return tagType;
	}

	/**
	 * @return the name of the current tag (with its prefix), null for CDATA, comments and
	 *         declarations
	 */
	public String getTagName() {
		return tagName;
	}

	/**
	 * @return the text of the current tag between '&lt;' and '&gt;'
	 */
	public String getTagText() {
		return tagText;
	}

	/**
	 * @return the text between the start and the end tag found by {@link #getEndTag()}
	 */
	public String getTagValue() {
		return tagValue;
	}

	public int getStartPositionTag() {
		return startPositionTag;
	}

	public int getEndPositionTag() {
		return endPositionTag;
	}

	public int getStartPositionStartTag() {
		return startPositionStartTag;
	}

	public int getEndPositionEndTag() {
		return endPositionEndTag;
	}

	/**
	 * @return the index after the start tag of the element found by {@link #getEndTag()}
	 */
	public int getEndPositionStartTag() {
		return endPositionStartTag;
	}

	/**
	 * @return the index of the end tag of the element found by {@link #getEndTag()}
	 */
	public int getStartPositionEndTag() {
		return startPositionEndTag;
	}

	@Override
	public String toString() {
		return "TagHandler[" + tagType + " " + tagName + " @" + startPositionTag + "]";
	}
}
