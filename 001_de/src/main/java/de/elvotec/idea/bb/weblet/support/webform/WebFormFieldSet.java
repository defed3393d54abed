/*
 * Renders a fieldset whose optional legend comes first, followed by the HTML nodes of the children
 * in the order they were appended. Each CSS class is set only when it is given, and a null legend
 * name leaves out the legend even if a legend class was passed.
 */
package de.elvotec.idea.bb.weblet.support.webform;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.mlsupport.ml.html.HtmlNode;

import java.util.Iterator;

/**
 * The FieldSet webform element.
 *
 */
@RevisionInfo(revision = "$Revision: 1.6 $", name = "")
public final class WebFormFieldSet extends WebFormElement {

  private static final long serialVersionUID = -8407554894077931505L;

  private String cssClass;

  private String cssClassLegend;

  private String legendName;

  /**
   * The arguments come in the order legend name, legend class, fieldset class; any of them may be
   * null.
   */
  public WebFormFieldSet(final String aLegendName, final String aCssClassLegend, final String aCssClass) {
    super();

    this.cssClass = aCssClass;
    this.legendName = aLegendName;
    this.cssClassLegend = aCssClassLegend;
  }

  /**
   * Returns the fieldset node with its legend and the child nodes.
   *
   * @return the fieldset node
   * @see WebFormElement#getHtmlNode()
   */
  @Override
  public HtmlNode getHtmlNode() {
    final HtmlNode htmlNode = new HtmlNode("fieldset");
    if (null != this.cssClass) {
      htmlNode.setClass(this.cssClass);
    }
    // create the legend
    if (null != this.legendName) {
      final HtmlNode legendNode = new HtmlNode("legend");
      legendNode.append(this.legendName);
      if (null != this.cssClassLegend) {
        legendNode.setClass(this.cssClassLegend);
      }
      htmlNode.appendChild(legendNode);
    }
    // Each call builds a new fieldset from the current children, so children appended later show
    // up in the next rendering.
    for (final Iterator iterator = childIterator(); iterator.hasNext();) {
      final WebFormElement element = (WebFormElement) iterator.next();
      htmlNode.appendChild(element.getHtmlNode());
    }
    return htmlNode;
  }
}
