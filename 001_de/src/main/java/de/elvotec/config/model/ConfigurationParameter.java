package de.elvotec.config.model;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.locale.SysProp;
import de.elvotec.idea.log.Console;
import de.elvotec.mlsupport.dom.support.XmlHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A configuration setting that is read from and written back to a parameter XML element. Getters
 * for text fields turn null into a default on first read, so they never return null.
 */
@RevisionInfo(
    revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $"
)
public class ConfigurationParameter {

  private static final String DEFAULT_TYPE = "text";
  private static final String DEFAULT_CATEGORY = "System";

  protected boolean active;
  protected boolean restartrequired;
  protected boolean readonly;
  protected String type;
  protected String key;
  private String name;
  protected String category;
  protected String[] values;
  protected String defaultvalue;
  protected String description;
  protected String helpkey;
  protected ConfigurationParameterField field;

  //used for preview
  private String[] previewValues;
  private boolean previewActive;
  private boolean isNewParameter;

  /**
   * Standard constructor.
   */
  public ConfigurationParameter() {
    // A new parameter is inactive and needs a restart until the XML says otherwise; the key starts
    // as "UNKNOWN", so getName falls back to that key.
    active = false;
    restartrequired = true;
    readonly = false;
    type = DEFAULT_TYPE;
    key = "UNKNOWN";
    category = DEFAULT_CATEGORY;
    name = "";
    values = null;
    defaultvalue = "";
    description = "";
    helpkey = "";
    field = new ConfigurationParameterField();
  }

  /**
   * Constructor of a copy.
   *
   * @param toCopy Copysource
   */
  public ConfigurationParameter(ConfigurationParameter toCopy) {
    this.active = toCopy.active;
    this.restartrequired = toCopy.restartrequired;
    this.readonly = toCopy.readonly;
    this.type = toCopy.type;
    this.key = toCopy.key;
    this.category = toCopy.category;
    this.name = toCopy.name;
    // The values array is shared with the source, not copied, so changing an element shows up in
    // both objects.
    this.values = toCopy.values;
    this.defaultvalue = toCopy.defaultvalue;
    this.description = toCopy.description;
    this.helpkey = toCopy.helpkey;
    // The field is copied into a new object, but its options array is still shared.
    this.field = new ConfigurationParameterField(toCopy.field);
  }

  /**
   * Returns if this parameter is active.
   *
   * @return true if active
   */
  public boolean isActive() {
    return active;
  }

  /**
   * Sets if this parameter is active.
   *
   * @param active true if we should activate the setting
   */
  public void setActive(boolean active) {
    this.active = active;
  }

  /**
   * Returns if this parameter changeable.
   *
   * @return Returns the readonly.
   */
  public boolean isReadonly() {
    return readonly;
  }

  /**
   * Sets if this parameter should be readonly.
   *
   * @param readonly The readonly to set.
   */
  public void setReadonly(boolean readonly) {
    this.readonly = readonly;
  }

  /**
   * Returns the default value of this setting.
   *
   * @return Returns the default value of this parameter.
   */
  public String getDefaultvalue() {
    if (defaultvalue == null) {
      defaultvalue = "";
    }
    return defaultvalue;
  }

  /**
   * Sets the default value of this setting.
   *
   * @param defaultvalue The default value.
   */
  public void setDefaultvalue(String defaultvalue) {
    this.defaultvalue = defaultvalue;
  }

  /**
   * Returns the description of this parameter.
   *
   * @return Returns the description.
   */
  public String getDescription() {
    if (description == null) {
      description = "";
    }
    return description;
  }

  /**
   * Sets the description of this parameter.
   *
   * @param description The description to set.
   */
  public void setDescription(String description) {
    this.description = description;
  }

  /**
   * Returns the field specifying parameters for this setting.
   *
   * @return returns the field.
   */
  public ConfigurationParameterField getField() {
    return field;
  }

  /**
   * Sets the field specifying parameters for this setting.
   *
   * @param field The field to set.
   */
  public void setField(ConfigurationParameterField field) {
    this.field = field;
  }

  /**
   * Returns the help key for this parameter.
   *
   * @return Returns the helpkey.
   */
  public String getHelpkey() {
    if (helpkey == null) {
      helpkey = "";
    }
    return helpkey;
  }

  /**
   * Sets the help key for this parameter.
   *
   * @param helpkey The helpkey to set.
   */
  public void setHelpkey(String helpkey) {
    this.helpkey = helpkey;
  }

  /**
   * Returns the key of this parameter.
   *
   * @return Returns the key.
   */
  public String getKey() {
    if (key == null) {
      key = "";
    }
    return key;
  }

  /**
   * Sets the key of this parameter.
   *
   * @param key The key to set.
   */
  public void setKey(String key) {
    this.key = key;
  }

  /**
   * Returns the name of this parameter.
   *
   * @return Returns the name.
   */
  public String getName() {
    // An empty name counts the same as a missing one. The key is stored as the name, so a later
    // setKey does not change it. Example: key "a.b" with no name gives name "a.b".
    if (name == null || name.length() == 0) {
      if (key != null) {
        name = key;
      } else {
        name = "";
      }
    }
    return name;
  }

  /**
   * Sets the name of this parameter.
   *
   * @param name The name to set.
   */
  public void setName(String name) {
    this.name = name;
  }

  /**
   * Returns if this parameter change requires a restart.
   *
   * @return Returns the restartrequired.
   */
  public boolean isRestartrequired() {
    return restartrequired;
  }

  /**
   * Sets if this parameter change requires a restart.
   *
   * @param restartrequired The restartrequired to set.
   */
  public void setRestartrequired(boolean restartrequired) {
    this.restartrequired = restartrequired;
  }

  /**
   * Returns the type of this parameter.
   *
   * @return Returns the type.
   */
  public String getType() {
    if (type == null) {
      type = DEFAULT_TYPE;
    }
    return type;
  }

  /**
   * Sets the type of this parameter.
   *
   * @param type The type to set.
   */
  public void setType(String type) {
    this.type = type;
  }

  /**
   * Returns the possible values of this parameter.
   *
   * @return Returns the values.
   */
  public String[] getValues() {
    return values;
  }

  /**
   * Returns the possible values of this parameter.
   *
   * @param separator separator
   * @return Returns the values.
   */
  public String getValuesStr(String separator) {
    // When there are no values the result is an empty string. Example: {"x","y"} with ";" gives
    // "x;y".
    if (values == null) {
      return "";
    }
    StringBuilder valueoutput = new StringBuilder();
    for (int i = 0; i < values.length; i++) {
      String value = values[i];
      // The separator is added only after something has been written. If the leading values are
      // empty strings, no separator is put between them.
      if (valueoutput.length() != 0)
        valueoutput.append(separator);
      valueoutput.append(value);
    }
    return valueoutput.toString();
  }

  /**
   * Sets the possible values of this parameter.
   *
   * @param values The values to set.
   */
  public void setValues(String[] values) {
    this.values = values;
  }

  /**
   * Inits data of this ConfigurationParameter from the dom representation.
   *
   * @param parameter XML DOM representation
   */
  public void initFromXML(Element parameter) {
    // Any failure while parsing is printed to Console.ignore and swallowed. The object then keeps
    // whatever it had set before the failure.
    try {
      // init attributes
      if (parameter.hasAttribute("type")) {
        setType(parameter.getAttribute("type"));
      }
      if (parameter.hasAttribute("active")) {
        // Boolean.valueOf gives false for any text other than "true", ignoring case, so a
        // misspelled attribute turns the flag off.
        setActive(Boolean.valueOf(parameter.getAttribute("active")));
      }
      if (parameter.hasAttribute("restartrequired")) {
        setRestartrequired(Boolean.valueOf(parameter.getAttribute("restartrequired")));
      }
      if (parameter.hasAttribute("readonly")) {
        setReadonly(Boolean.valueOf(parameter.getAttribute("readonly")));
      }
      NodeList nodes = parameter.getChildNodes();
      int nodecount = nodes.getLength();
      // init child elements
      for (int i = 0; i < nodecount; i++) {
        Node current = nodes.item(i);
        String currentnodename = current.getNodeName();
        String currenttextnodevalue = XmlHelper.getValueAsString(current);
        if ("name".equals(currentnodename)) {
          setName(currenttextnodevalue);
        } else if ("category".equals(currentnodename)) {
          setCategory(currenttextnodevalue);
        } else if ("key".equals(currentnodename)) {
          setKey(currenttextnodevalue);
        } else if ("description".equals(currentnodename)) {
          setDescription(currenttextnodevalue);
        } else if ("helpkey".equals(currentnodename)) {
          setHelpkey(currenttextnodevalue);
        } else if ("values".equals(currentnodename)) {
          // Each values element replaces the whole list; only value and default children are read
          // and others are skipped. The values list is set even when it is empty.
          NodeList valuesnodes = current.getChildNodes();
          int valuesnodescount = valuesnodes.getLength();
          List<String> valueList = new ArrayList<String>(1);
          for (int j = 0; j < valuesnodescount; j++) {
            Node currentvaluenode = valuesnodes.item(j);
            String valuenodename = currentvaluenode.getNodeName();
            String valuenodetext = XmlHelper.getValueAsString(currentvaluenode);
            if ("value".equals(valuenodename)) {
              valueList.add(valuenodetext);
            } else if ("default".equals(valuenodename)) {
              this.setDefaultvalue(valuenodetext);
            }
          }
          setValues(valueList.toArray(new String[valueList.size()]));
        } else if ("field".equals(currentnodename)) {
          // A field element replaces the current field with a fresh one. Without one, the field
          // set by the constructor is kept.
          field = new ConfigurationParameterField();
          field.initFromXML((Element) current);
        }
      }
    } catch (Exception e) {
      e.printStackTrace(Console.ignore);
    }
  }

  /**
   * Returns this parameter in a new Dom.
   *
   * @param xml DOM to atach new parameter Element to
   * @return XML Representation of this Object
   */
  public Element getXML(Document xml) {
    Element parameterel = xml.createElement("parameter");
    // Fields are written directly, not through the defaulting getters, except category. They must
    // not be null, or the DOM calls may fail.
    parameterel.setAttribute("type", type);
    parameterel.setAttribute("active", Boolean.toString(active));
    parameterel.setAttribute("readonly", Boolean.toString(readonly));
    parameterel.setAttribute("restartrequired", Boolean.toString(restartrequired));
    Element categoryel = xml.createElement("category");
    Element nameel = xml.createElement("name");
    Element valuesel = xml.createElement("values");
    Element descriptionel = xml.createElement("description");
    Element helpel = xml.createElement("helpkey");
    Element keyel = xml.createElement("key");
    // The field is serialized first, so an optionslist field without options fails here, before
    // anything has been built.
    Element fieldel = field.getXML(xml);
    helpel.appendChild(xml.createTextNode(helpkey));
    descriptionel.appendChild(xml.createTextNode(description));
    nameel.appendChild(xml.createTextNode(name));
    categoryel.appendChild(xml.createTextNode(getCategory()));
    Element defaultel = xml.createElement("default");
    defaultel.appendChild(xml.createTextNode(defaultvalue));
    if (values != null) {
      for (int i = 0; i < values.length; i++) {
        Element valueel = xml.createElement("value");
        valueel.appendChild(xml.createTextNode(values[i]));
        valuesel.appendChild(valueel);
      }
    }
    // The default element is appended after all value elements, inside values, matching where
    // initFromXML reads it.
    valuesel.appendChild(defaultel);
    keyel.appendChild(xml.createTextNode(key));
    // The children are written in the order category, name, key, values, description, field,
    // helpkey. initFromXML accepts them in any order.
    parameterel.appendChild(categoryel);
    parameterel.appendChild(nameel);
    parameterel.appendChild(keyel);
    parameterel.appendChild(valuesel);
    parameterel.appendChild(descriptionel);
    parameterel.appendChild(fieldel);
    parameterel.appendChild(helpel);
    return parameterel;
  }

  /**
   * Returns the category this object belongs to.
   *
   * @return Returns the category.
   */
  public String getCategory() {
    if (category == null) {
      category = DEFAULT_CATEGORY;
    }
    return category;
  }

  /**
   * Sets the category this object belongs to.
   *
   * @param category The category to set.
   */
  public void setCategory(String category) {
    this.category = category;
  }

  /**
   * Returns the current active value of this object.
   *
   * @return active value
   */
  public String getCurrentActiveValue() {
    // This reads the live system property for the key, not this object's values, so it can differ
    // from a value that has not been applied yet.
    return SysProp.getProperty(key);
  }

  /**
   * Sets current value of this parameter for preview.
   */
  public void setPreviewParameter() {
    // This takes a snapshot of the current values and active state for preview and marks the
    // parameter as not new. The array itself is shared, not copied.
    this.previewValues = this.values;
    this.previewActive = this.active;
    this.isNewParameter = false;
  }

  /**
   * Sets a parameter as preview.
   *
   * @param cfg the config to set
   */
  public void setPreviewParameter(ConfigurationParameter cfg) {
    // This copies only the preview state of cfg, including its new flag. The setting's own values
    // are left alone.
    this.previewValues = cfg.getPreviewValues();
    this.previewActive = cfg.isPreviewActive();
    this.isNewParameter = cfg.isNewParameter();
  }

  /**
   * Sets a parameter as preview.
   *
   * @param aValues values
   * @param aActive active state
   */
  public void setPreviewParameter(String[] aValues, boolean aActive) {
    // The new flag is left unchanged here, unlike the other two overloads.
    this.previewValues = aValues;
    this.previewActive = aActive;
  }

  /**
   * Get the preview values
   *
   * @return array of preview values
   */
  public String[] getPreviewValues() {
    return previewValues;
  }

  /**
   * Get preview active state
   *
   * @return true if a preview is active
   */
  public boolean isPreviewActive() {
    return previewActive;
  }

  /**
   * Returns if this is a new parameter
   *
   * @return true if it is a new parameter
   */
  public boolean isNewParameter() {
    return isNewParameter;
  }

  /**
   * Sets this parameter as a new parameter
   *
   * @param a true if it should be a new parameter
   */
  public void setNewParameter(boolean a) {
    this.isNewParameter = a;
  }

  @Override
  public String toString() {
    return "ConfigurationParameter{"
        + "active=" + active
        + ", key=" + key
        + ", values=" + (values == null ? "null" : Arrays.asList(values))
        + '}';
  }
}
