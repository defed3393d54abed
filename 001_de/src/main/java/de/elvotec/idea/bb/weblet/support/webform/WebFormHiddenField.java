package de.elvotec.idea.bb.weblet.support.webform;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.mlsupport.ml.html.HtmlInputNode;
import de.elvotec.mlsupport.ml.html.HtmlNode;

import java.util.Map;

/**
 * The WebFormHiddenField element.
 *
 */
@RevisionInfo(revision = "$Revision: 1.8 $", name = "")
public class WebFormHiddenField extends WebFormElement {

  private static final long serialVersionUID = -2659586367863649295L;

  private String value;

  /**
   * Constructs a new WebForm hidden field .
   *
   * @param aName
   * @param aValue
   * @param param The request parameters, or null to use the given value.
   */
  public WebFormHiddenField(final String aName, final String aValue, final Map param) {
    super();

    setFieldName(aName);

    setValue(aValue, param);
  }

  /**
   * Constructs a new WebForm hidden field.
   *
   * @param aName
   * @param aValue
   */
  public WebFormHiddenField(final String aName, final String aValue) {
    this(aName, aValue, null);
  }

  /**
   * Sets the value from the given value or, if present, from the request parameters.
   *
   * @param aValue
   * @param param
   */
  private final void setValue(String aValue, final Map param) {

    if (null == param) {
      this.value = aValue;
    }
    else {
      final String[] values = (String[]) param.get(getFieldName());
      if (values == null) {
        this.value = "";
      }
      else {
        this.value = values[0];
      }
    }
  }

  /**
   * Returns the hidden element's value.
   *
   * @return the hidden element's value.
   * @see WebFormElement#getValue()
   */
  @Override
  public final String getValue() {
    return this.value;
  }

  /**
   * Returns the hidden input node.
   *
   * @return the hidden input node
   */
  @Override
  public final HtmlNode getHtmlNode() {

    return new HtmlInputNode(getFieldName(), this.value);
  }
}
