package de.elvotec.config.model;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.mlsupport.dom.support.XmlHelper;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The display type of a parameter: "text" or "optionslist", with options used only for
 * "optionslist".
 */
@RevisionInfo(
    revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $"
)
public class ConfigurationParameterField {

  private static final String DEFAULT_FIELD_TYPE = "text";

  protected String type;
  protected String[] options;

  /**
   * Standard constructor.
   */
  public ConfigurationParameterField() {
    this.type = DEFAULT_FIELD_TYPE;
    options = null;
  }

  /**
   * Creates a new field and fills it with the data of toCopy.
   * You don't have to init it.
   *
   * @param toCopy ConfigurationParameterField to copy
   */
  public ConfigurationParameterField(ConfigurationParameterField toCopy) {
    this.type = toCopy.type;
    // The options array is shared with the source, not copied.
    this.options = toCopy.options;
  }

  /**
   * Inits this with a DOM node.
   * 
   * @param field XML DOM representation
   */
  public void initFromXML(Element field) {
    if (field.hasAttribute("type")) {
      setType(field.getAttribute("type"));
    }
    // getElementsByTagName searches all descendants, so options and option elements are found at
    // any depth and merged into a single list.
    NodeList optionslist = field.getElementsByTagName("options");
    int optionscount = optionslist.getLength();
    List<String> list = new ArrayList<String>();
    for (int i = 0; i < optionscount; i++) {
      Element optionsel = (Element) optionslist.item(i);
      NodeList optionels = optionsel.getElementsByTagName("option");
      int optionelscount = optionels.getLength();
      for (int j = 0; j < optionelscount; j++) {
        Node option = optionels.item(j);
        list.add(XmlHelper.getValueAsString(option));
      }
    }
    // After parsing, options is never null, even when it is empty.
    setOptions(list.toArray(new String[list.size()]));
  }

  /**
   * Returns the options of this field.
   *
   * @return Returns the options.
   */
  public String[] getOptions() {
    return options;
  }

  /**
   * Returns the options of this field.
   *
   * @param separator separator
   * @return Returns the options.
   */
  public String getOptionsStr(String separator) {
    if (options == null) {
      return "";
    }
    StringBuilder optionstr = new StringBuilder();
    for (int i = 0; i < options.length; i++) {
      String option = options[i];
      if (optionstr.length() > 0) {
        optionstr.append(separator);
      }
      optionstr.append(option);
    }
    return optionstr.toString();
  }

  /**
   * Sets the options of this field.
   *
   * @param options The options to set.
   */
  public void setOptions(String[] options) {
    this.options = options;
  }

  /**
   * Returns the type of this field.
   *
   * @return Returns the type.
   */
  public String getType() {
    if (type == null) {
      type = DEFAULT_FIELD_TYPE;
    }
    return type;
  }

  /**
   * Sets the type of this field.
   *
   * @param type The type to set.
   */
  public void setType(String type) {
    // Any type other than the two known ones is ignored and the current type is kept. This
    // includes null.
    if ("text".equals(type) || "optionslist".equals(type)) {
      this.type = type;
    }
  }

  /**
   * Returns this field in an Dom Element.
   *
   * @param xml DOM
   * @return XML DOM representation
   */
  public Element getXML(Document xml) {
    Element fieldel = xml.createElement("field");
    fieldel.setAttribute("type", type);
    // An optionslist field requires options to be set. A null array throws a NullPointerException
    // here.
    if ("optionslist".equals(type)) {
      Element optionsel = xml.createElement("options");
      for (int i = 0; i < options.length; i++) {
        Element optionel = xml.createElement("option");
        optionel.appendChild(xml.createTextNode(options[i]));
        optionsel.appendChild(optionel);
      }
      fieldel.appendChild(optionsel);
    }
    return fieldel;
  }
}
