package de.elvotec.idea.bb.weblet.support.webform;

import de.elvotec.mlsupport.ml.html.HtmlNode;
import de.elvotec.mlsupport.ml.html.HtmlText;

/**
 * A plain text of a web form, rendered as SPAN; the text is encoded when the page is written.
 */
public class WebFormText extends WebFormElement {

  private static final long serialVersionUID = 1L;

  private final String text;

  /**
   * @param aText the text, null for none
   */
  public WebFormText(final String aText) {
    super();
    this.text = aText;
  }

  /**
   * @return the text
   */
  public String getText() {
    return this.text;
  }

  @Override
  public HtmlNode getHtmlNode() {
    HtmlNode node = new HtmlNode("SPAN");
    // A null text gives an empty SPAN instead of failing; the raw text is kept here, as encoding
    // happens when the page is written.
    node.appendChild(new HtmlText(this.text == null ? "" : this.text));
    setToolTip(node);
    setEventAsAttributes(node);
    return node;
  }
}
