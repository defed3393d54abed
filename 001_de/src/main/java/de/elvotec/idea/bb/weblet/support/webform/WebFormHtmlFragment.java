/*
 * Wraps a raw HTML string so it can sit among the form elements; each rendering appends the stored
 * string to a new fragment node.
 */
package de.elvotec.idea.bb.weblet.support.webform;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.mlsupport.ml.html.HtmlFragmentNode;
import de.elvotec.mlsupport.ml.html.HtmlNode;

/**
 * Represents an HTML fragment within the WebForm framework.
 *
 */
@RevisionInfo(revision = "$Revision: 1.4 $", name = "")
public class WebFormHtmlFragment extends WebFormElement {

  private static final long serialVersionUID = 1L;

  private String fragment;

  /**
   * @param htmlFragement
   */
  public WebFormHtmlFragment(final String htmlFragement) {
    super();
    // The string is kept as given, with no checks, and is used again on every rendering.
    this.fragment = htmlFragement;
  }

  /**
   * @see de.elvotec.idea.bb.weblet.support.webform.WebFormElement#getHtmlNode()
   */
  @Override
  public HtmlNode getHtmlNode() {
    return (HtmlNode) new HtmlFragmentNode().append(this.fragment);
  }
}
