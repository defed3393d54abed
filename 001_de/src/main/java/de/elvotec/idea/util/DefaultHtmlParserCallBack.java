package de.elvotec.idea.util;

import de.elvotec.common.util.MemoryMonitorStringBuilder;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Writes what the {@link HtmlParser} reports back as well-formed markup: empty HTML elements
 * (br, img, ...) are closed, attribute values are quoted, scripts are put into CDATA sections
 * and doctypes are left out. Subclasses change single parts.
 */
public class DefaultHtmlParserCallBack implements HtmlParserCallBack {

	/**
	 * Elements that never have an end tag. Tags are compared in lower case.
	 */
	private static final Set<String> VOID_ELEMENTS = new HashSet<>(Arrays.asList("area", "base", "br", "col", "embed", "hr", "img", "input",
			"link", "meta", "param", "source", "track", "wbr"));

	private MemoryMonitorStringBuilder content = new MemoryMonitorStringBuilder();
	private boolean aborted;
	private HtmlParser parser;

	/**
	 * @return the markup written so far
	 */
	public String getContent() {
		return content.toString();
	}

	/**
	 * Appends text to the markup.
	 */
	public void append(String text) {
		content.append(text);
	}

	/**
	 * @return the parser this call back works for
	 */
	public HtmlParser getParser() {
		return parser;
	}

	/**
	 * Stops the parser.
	 */
	public void abort() {
		aborted = true;
	}

	@Override
	public void init(HtmlParser htmlParser) {
		this.parser = htmlParser;
		// Each parse starts with a fresh buffer and a cleared abort flag, so one call back can
		// serve several parses.
		this.content = new MemoryMonitorStringBuilder();
		this.aborted = false;
	}

	private static boolean isVoid(String tag) {
		return VOID_ELEMENTS.contains(tag.toLowerCase(Locale.ENGLISH));
	}

	private void appendTag(String tag, TagHandler.Attributes attributes, boolean empty) {
		content.append('<').append(tag);
		if (attributes != null) {
			for (TagHandler.Attribute attribute : attributes) {
				content.append(' ').append(attribute.getName()).append('=');
				// An attribute without a value, such as "checked", is written with its name as the
				// value: checked="checked".
				String raw = attribute.getRawValue() == null ? attribute.getName() : attribute.getRawValue();
				// A value that came with a delimiter is written as getValue() returns it, without
				// added quotes. Anything else is quoted, with inner quotes turned into &quot;.
				if (attribute.getValue() != null && !attribute.getDelimiter().isEmpty()) {
					content.append(attribute.getValue());
				} else {
					content.append('"').append(raw.replace("\"", "&quot;")).append('"');
				}
			}
		}
		content.append(empty ? "/>" : ">");
	}

	@Override
	public void handleStartTag(String tag, TagHandler.Attributes attributes) {
		// Start tags of void elements are closed with "/>".
		appendTag(tag, attributes, isVoid(tag));
	}

	@Override
	public void handleEndTag(String tag) {
		// A void element has already been closed, so its end tag is dropped. "<br></br>" becomes
		// "<br/>".
		if (!isVoid(tag)) {
			content.append("</").append(tag).append('>');
		}
	}

	@Override
	public void handleSimpleTag(String tag, TagHandler.Attributes attributes) {
		appendTag(tag, attributes, true);
	}

	@Override
	public void handleText(String tag, TagHandler.Attributes attributes, String text) {
		content.append(text);
	}

	@Override
	public void handleCDATA(String cdata) {
		content.append("<![CDATA[").append(cdata).append("]]>");
	}

	@Override
	public void handleComment(String comment) {
		content.append("<!--").append(comment).append("-->");
	}

	@Override
	public void handleJavaScript(TagHandler.Attributes attributes, String script) {
		if (script != null && !script.trim().isEmpty()) {
			// A "]]>" in the script would end the CDATA section early, so it is split across two
			// sections. Blank scripts are left out entirely.
			content.append("<![CDATA[").append(BasicStringTool.replace(script, "]]>", "]]]]><![CDATA[>")).append("]]>");
		}
	}

	@Override
	public void handleProcessingInstruction(String processInstruction) {
		content.append(processInstruction);
	}

	@Override
	public void handleProcessInstruction(String processInstruction) {
		// written once, by handleProcessingInstruction
	}

	@Override
	public void handleDOCTYPE(String doctype) {
		// doctypes are left out of the markup
	}

	@Override
	public void handleDOCTYPEHtml(String doctype) {
		// doctypes are left out of the markup
	}

	@Override
	public void handleDOCTYPEXml(String doctype) {
		// doctypes are left out of the markup
	}

	@Override
	public boolean isAborted() {
		return aborted;
	}

	@Override
	public void flush() {
		// everything is written as it comes
	}
}
