package de.elvotec.idea.util;

/**
 * Receives the parts of a text read by the {@link HtmlParser}.
 */
public interface HtmlParserCallBack {

	/** Called before parsing starts. */
	void init(HtmlParser parser);

	/**
	 * For a script element, handleJavaScript follows with its body.
	 */
	void handleStartTag(String tag, TagHandler.Attributes attributes);

	void handleEndTag(String tag);

	/** An empty element ("&lt;br/&gt;"). */
	void handleSimpleTag(String tag, TagHandler.Attributes attributes);

	/**
	 * Text between tags.
	 *
	 * @param tag        the innermost open tag or null
	 * @param attributes its attributes or null
	 */
	void handleText(String tag, TagHandler.Attributes attributes, String text);

	/**
	 * Gets only the text between "<![CDATA[" and "]]>".
	 */
	void handleCDATA(String cdata);

	void handleComment(String comment);

	/** The content of a script element. */
	void handleJavaScript(TagHandler.Attributes attributes, String script);

	/**
	 * Gets the whole instruction, including "<?" and "?>".
	 */
	void handleProcessingInstruction(String processInstruction);

	/** Older name of {@link #handleProcessingInstruction(String)}; the parser calls both. */
	void handleProcessInstruction(String processInstruction);

	/**
	 * Gets the whole declaration; handleDOCTYPEHtml or handleDOCTYPEXml follows.
	 */
	void handleDOCTYPE(String doctype);

	void handleDOCTYPEHtml(String doctype);

	void handleDOCTYPEXml(String doctype);

	/** @return true to stop the parser */
	boolean isAborted();

	/** Called after the last part. */
	void flush();
}
