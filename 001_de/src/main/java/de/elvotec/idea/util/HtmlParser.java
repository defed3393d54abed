package de.elvotec.idea.util;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Locale;

/**
 * Reads an HTML (or XML) text tag by tag with a {@link TagHandler} and reports the tags, the text
 * between them, comments, CDATA sections, scripts, processing instructions and the doctype to a
 * {@link HtmlParserCallBack}. With a tag name space set, only tags of that prefix are reported
 * (everything else counts as text).
 */
public class HtmlParser {

	private final TagHandler tagHandler = new TagHandler();
	private String content;
	private String nameSpace;
	private int startPosition;
	private int endPosition;

	/**
	 * @param prefix only tags whose names start with it are reported (null for all)
	 */
	public void setTagNameSpace(String prefix) {
		this.nameSpace = prefix;
	}

	/**
	 * @return the text being parsed
	 */
	public String getContent() {
		return content;
	}

	/**
	 * @return the index of the '&lt;' of the current tag
	 */
	public int getStartPosition() {
		return startPosition;
	}

	/**
	 * @return the index after the '&gt;' of the current tag
	 */
	public int getEndPosition() {
		return endPosition;
	}

	/**
	 * Content and positions are fields, so a parser serves one parse at a time. The callback may
	 * read them during each call.
	 */
	public void parse(String text, HtmlParserCallBack callback) {
		content = text == null ? "" : text;
		callback.init(this);
		tagHandler.setContent(content);
		tagHandler.setTagNameSpace(nameSpace);
		Deque<String> tags = new ArrayDeque<>();
		Deque<TagHandler.Attributes> attributes = new ArrayDeque<>();
		int lastEnd = 0;
		while (!callback.isAborted() && tagHandler.nextTag(null)) {
			startPosition = tagHandler.getStartPositionTag();
			endPosition = tagHandler.getEndPositionTag();
			// Text is reported before the tag that follows it, with the innermost open tag and its
			// attributes as context.
			if (startPosition > lastEnd) {
				callback.handleText(tags.peek(), attributes.peek(), content.substring(lastEnd, startPosition));
			}
			lastEnd = endPosition;
			String name = tagHandler.getTagName();
			switch (tagHandler.getTagType()) {
				case START:
					TagHandler.Attributes attrs = tagHandler.getAttributes();
					// Only without a name space: the script body goes raw up to the next
					// "</script" in any case, so tags inside it are never reported. The script tag
					// is not pushed as an open tag.
					if ("script".equals(name.toLowerCase(Locale.ENGLISH)) && nameSpace == null) {
						callback.handleStartTag(name, attrs);
						int scriptEnd = content.toLowerCase(Locale.ENGLISH).indexOf("</script", endPosition);
						if (scriptEnd < 0) {
							scriptEnd = content.length();
						}
						callback.handleJavaScript(attrs, content.substring(endPosition, scriptEnd));
						// Parser and handler both jump to the end tag, which is then read as a
						// normal END tag.
						lastEnd = scriptEnd;
						tagHandler.setPosition(scriptEnd);
					} else {
						tags.push(name);
						attributes.push(attrs);
						callback.handleStartTag(name, attrs);
					}
					break;
				case EMPTY:
					callback.handleSimpleTag(name, tagHandler.getAttributes());
					break;
				case END:
					// Pops only if the end tag matches the innermost open tag (ignoring case). A
					// stray end tag is still reported but leaves the stack unchanged.
					if (!tags.isEmpty() && tags.peek().equalsIgnoreCase(name)) {
						tags.pop();
						attributes.pop();
					}
					callback.handleEndTag(name);
					break;
				case CDATA:
					// Strips "<![CDATA[" (9 chars) and "]]>", e.g. "<![CDATA[x]]>" at 0 (end 13)
					// gives substring(9, 10) = "x". Math.max keeps the range valid if the section
					// is cut short.
					callback.handleCDATA(content.substring(startPosition + "<![CDATA[".length(), Math.max(startPosition + 9, endPosition - 3)));
					break;
				case COMMENT:
					// Strips "<!--" and "-->", e.g. "<!--a-->" at 0 (end 8) gives substring(4, 5)
					// = "a".
					callback.handleComment(content.substring(startPosition + 4, Math.max(startPosition + 4, endPosition - 3)));
					break;
				case PROCESSINGINSTRUCTION:
					String pi = content.substring(startPosition, endPosition);
					callback.handleProcessingInstruction(pi);
					callback.handleProcessInstruction(pi);
					break;
				case DECLARATION:
					String doctype = content.substring(startPosition, endPosition);
					callback.handleDOCTYPE(doctype);
					// Any doctype containing "html" in any case counts as HTML, every other as
					// XML.
					if (doctype.toLowerCase(Locale.ENGLISH).contains("html")) {
						callback.handleDOCTYPEHtml(doctype);
					} else {
						callback.handleDOCTYPEXml(doctype);
					}
					break;
				default:
					break;
			}
		}
		// Trailing text after the last tag. Both positions are set to the end so the callback sees
		// no stale tag positions.
		if (!callback.isAborted() && lastEnd < content.length()) {
			startPosition = content.length();
			endPosition = content.length();
			callback.handleText(tags.peek(), attributes.peek(), content.substring(lastEnd));
		}
		// Runs also after an abort.
		callback.flush();
	}
}
