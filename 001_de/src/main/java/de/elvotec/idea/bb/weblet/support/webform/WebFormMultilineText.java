/*
 * Turns plain text into a DIV of paragraph elements. Blank lines split the text into paragraphs,
 * each wrapped in the chosen tag (P by default, and also P when the tag is null). Single line
 * breaks inside a paragraph become BR elements. The fixed-width flag only adds a CSS class to the
 * DIV.
 */
package de.elvotec.idea.bb.weblet.support.webform;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.util.StringTool;
import de.elvotec.mlsupport.ml.html.HtmlNode;
import de.elvotec.mlsupport.ml.html.HtmlText;

import java.util.StringTokenizer;

/**
 * This class creates a multiline text block.<br>
 * $Revision: 1.8 $
 */
@RevisionInfo(
  revision = "$Revision: 1.8 $",
  name = "$Name: 11.0.0.329_201201102318 $"
)
public final class WebFormMultilineText extends WebFormElement {
	/**
	 * Serialization id
	 */
	private static final long serialVersionUID = -5733848772133987954L;

	private String text;
	private String tag = null;
	private boolean fixedWidthFont;

	public WebFormMultilineText(String aText) {
		super();
		text = aText;
		tag  = "P";
		fixedWidthFont = false;
	}

	public WebFormMultilineText(String aText, String aTag) {
		super();
		text = aText;
		tag  = aTag;
		if (tag == null) tag = "P";
		fixedWidthFont = false;
	}

  public WebFormMultilineText(String aText, boolean fixedWidthFont) {
    this(aText);
    this.fixedWidthFont = fixedWidthFont;
  }

  public WebFormMultilineText(String aText, String aTag, boolean fixedWidthFont) {
    this(aText, aTag);
    this.fixedWidthFont = fixedWidthFont;
  }

	public final HtmlNode getHtmlNode() {
		// Null text is stored as "", which yields no tokens, so the DIV is rendered with no
		// children.
		if (text == null) text = "";
		HtmlNode divNode = new HtmlNode("DIV");
		if (fixedWidthFont) {
      divNode.setClass("ioWebFormFixedWidthFont");
		}
		// One BR node instance is appended at every break position.
		HtmlNode brNode = new HtmlNode("BR");
		StringTool tool = new StringTool(text);

    /*
     * Blank lines separate paragraphs; single line breaks inside a
     * paragraph become BR elements.
     */


		boolean parpagrhFirst = tag.equals("P");

		brNode.setNoClosing(); // no end tag for the BR-Elements
		// Blank-line pairs become form feeds so the tokenizer can split paragraphs on a single
		// delimiter. StringTokenizer skips empty tokens, so no empty paragraph element is
		// produced; "a\nb\n\nc" gives P(a, BR, b) and P(c).
		tool.replace("\n\n","\f");
		StringTokenizer paragraphs = new StringTokenizer(tool.toString(), "\f");
		while(paragraphs.hasMoreTokens()) {
			String paragraph = paragraphs.nextToken();
			HtmlNode pNode = new HtmlNode(tag);
			StringTokenizer parts = new StringTokenizer(paragraph,"\n");
			if( parts.hasMoreTokens() ) {
				pNode.appendChild(new HtmlText(parts.nextToken()));
			}
			while(parts.hasMoreTokens()) {
				pNode.appendChild(brNode);
				pNode.appendChild(new HtmlText(parts.nextToken()));
			}
			divNode.appendChild(pNode);
			// create two linebreaks
			if(paragraphs.hasMoreTokens() && !parpagrhFirst) {
				// For any tag other than exactly "P" (case-sensitive), every paragraph except the
				// last ends with two BR elements as its separator; P paragraphs get none.
				pNode.appendChild(brNode);
				pNode.appendChild(brNode);
			}

		}
		return divNode;
	}
}
