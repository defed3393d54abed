package de.elvotec.idea.util;

/**
 * Turns markup into plain text: tags, comments and processing instructions are removed, CDATA
 * contents kept, whitespace collapsed and (if set) character entities resolved.
 */
public class ContentTextFilterImpl implements ContentTextFilter {

	private boolean doReplaceEntities = true;

	@Override
	public boolean isDoReplaceEntities() {
		return doReplaceEntities;
	}

	@Override
	public void setDoReplaceEntities(boolean doReplaceEntities) {
		this.doReplaceEntities = doReplaceEntities;
	}

	@Override
	public String getFilteredText(String content) {
		if (content == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(content.length());
		TagHandler handler = new TagHandler();
		handler.setContent(content);
		int last = 0;
		while (handler.nextTag(null)) {
			// Each tag becomes a space, so the words on either side do not run together. The
			// spaces are collapsed at the end.
			sb.append(content, last, handler.getStartPositionTag()).append(' ');
			if (handler.getTagType() == TagHandler.TagType.CDATA) {
				// 9 and 3 are the lengths of "<![CDATA[" and "]]>". Math.max keeps the end from
				// falling before the start in a section too short to hold both.
				sb.append(content, handler.getStartPositionTag() + 9, Math.max(handler.getStartPositionTag() + 9, handler.getEndPositionTag() - 3));
			}
			last = handler.getEndPositionTag();
		}
		sb.append(content.substring(last));
		// Entities are resolved only after the tags are gone, so "&lt;b&gt;" ends as the text
		// "<b>" and is never taken for a tag.
		String text = doReplaceEntities ? replaceEntities(sb.toString()) : sb.toString();
		return text.replaceAll("\\s+", " ").trim();
	}

	@Override
	public String getFilteredText(String content, int maxLength, String suffix) {
		String text = getFilteredText(content);
		// A negative maxLength means no limit. The suffix comes on top, so a cut text is longer
		// than maxLength.
		if (maxLength >= 0 && text.length() > maxLength) {
			text = text.substring(0, maxLength) + (suffix == null ? "" : suffix);
		}
		return text;
	}

	/**
	 * @return the text with named and numeric character entities resolved
	 */
	public String replaceEntities(String text) {
		return replaceEntities(text, true, true);
	}

	/**
	 * @param named   true to resolve named entities ("&amp;auml;")
	 * @param numeric true to resolve numeric entities ("&amp;#228;", "&amp;#xE4;")
	 * @return the text with the entities resolved; unknown entities stay
	 */
	public String replaceEntities(String text, boolean named, boolean numeric) {
		if (text == null || text.indexOf('&') < 0) {
			return text;
		}
		StringBuilder sb = new StringBuilder(text.length());
		int i = 0;
		while (i < text.length()) {
			char c = text.charAt(i);
			int end = c == '&' ? text.indexOf(';', i) : -1;
			// Between '&' and ';' there must be 1 to 11 characters. A longer stretch stays text,
			// so a lone '&' does not swallow everything up to a distant ';'.
			if (end > i + 1 && end - i <= 12) {
				String entity = text.substring(i + 1, end);
				if (entity.startsWith("#")) {
					// With numeric off, or for a negative code, the entity stays as it stands.
					int code = numeric ? BasicStringTool.getNumberFromEntity(entity) : -1;
					if (code >= 0) {
						sb.appendCodePoint(code);
						i = end + 1;
						continue;
					}
				} else if (named) {
					Character resolved = EntityMap.getCharacter(entity);
					if (resolved != null) {
						sb.append(resolved.charValue());
						i = end + 1;
						continue;
					}
				}
			}
			sb.append(c);
			i++;
		}
		return sb.toString();
	}
}
