package de.elvotec.idea.bb.weblet.support.webform;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.mlsupport.ml.html.HtmlFdlNode;
import de.elvotec.mlsupport.ml.html.HtmlNode;

/**
 * The WebFormFdl element.
 *
 */
@RevisionInfo(revision = "$Revision: 1.5 $", name = "")
public final class WebFormFdl extends WebFormElement {

  private static final long serialVersionUID = -4819752903807406469L;

  private String formContent;

  /**
   * Constructs a new WebFormFdl element.
   *
   * @param aFormContent
   */
  public WebFormFdl(final String aFormContent) {
    super();

    this.formContent = aFormContent;
  }

  /**
   * Returns the HTML node for the WebFormFdl element.
   *
   * @return the HTML node for the WebFormFdl element.
   * @see WebFormElement#getHtmlNode()
   */
  @Override
  public final HtmlNode getHtmlNode() {

    HtmlFdlNode node = new HtmlFdlNode(this.formContent);

    return node;
  }
}
