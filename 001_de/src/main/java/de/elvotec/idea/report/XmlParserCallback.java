/*
 * Parser callback for every start tag not listed in
 * ReportDataCollector.ELEMENTS_WITHOUT_TEXTVALUES_SET. It collects that element's text in a buffer
 * instead of passing it on. At the end tag it trims the text, escapes it as numeric character
 * references and appends the result before the base class handles the end tag. Text outside such
 * elements goes to the base class unchanged.
 */
package de.elvotec.idea.report;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.MemoryMonitorStringBuilder;
import de.elvotec.idea.util.DefaultHtmlParserCallBack;
import de.elvotec.idea.util.TagHandler;

@RevisionInfo(revision="$Revision: 64739 $", name="$Name: 16.0.0.687_201612052302 $")
public class XmlParserCallback extends DefaultHtmlParserCallBack{
	private MemoryMonitorStringBuilder elementValue = new MemoryMonitorStringBuilder();
	private boolean elementValueMode = false;

	@Override
	public void handleEndTag(final String tag) {
		if( elementValueMode ){
			// escape non-ASCII and XML special characters as numeric entities
			final StringBuilder replacedString = new StringBuilder();
			final String s = elementValue.internString().trim();
			for (int i = 0; i < s.length(); i++) {
				final char c = s.charAt(i);
				// Each char above 0x7F becomes its decimal code, for example é gives &#233;. A
				// surrogate pair yields one entity for its whole code point.
				if (c > 0x0000007F) {
					final int codePoint = s.codePointAt(i);
					replacedString.append("&#");
					replacedString.append(Integer.toString(codePoint));
					replacedString.append(';');
					i += Character.charCount(codePoint) - 1;
				} else {
					// Below 0x80 only &, <, > and the double quote (codes 38, 60, 62, 34) are
					// escaped; other ASCII characters are copied as they are.
					switch (c) {
						case 38:
							replacedString.append("&#38;");
							break;
						case 60:
							replacedString.append("&#60;");
							break;
						case 62:
							replacedString.append("&#62;");
							break;
						case 34:
							replacedString.append("&#34;");
							break;
						default:
							replacedString.append(c);
					}
				}
			}
			append(replacedString.toString());
		}
		// Text after this end tag, up to the next qualifying start tag, goes back to the base
		// class.
		elementValueMode = false;
		super.handleEndTag(tag);
	}

	@Override
	public void handleStartTag(final String tag, final TagHandler.Attributes attributes) {
		super.handleStartTag(tag, attributes);
		if (!ReportDataCollector.ELEMENTS_WITHOUT_TEXTVALUES_SET.contains(tag)) {
			// A fresh buffer per start tag, so a nested qualifying start tag discards the text
			// gathered for its parent so far.
			elementValue = new MemoryMonitorStringBuilder();
			elementValueMode = true;
		}
	}

	@Override
	public void handleText(final String tag, final TagHandler.Attributes attributes, final String text) {
		if (elementValueMode) {
			elementValue.append(text);
		} else{
			super.handleText(tag, attributes, text);
		}
	}
}
