package de.elvotec.config;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.StringUtils;
import de.elvotec.idea.bb.weblet.support.WebletRequestImpl;
import de.elvotec.idea.util.i18n.CisResourceBundle;

/**
 * This class represents search information for live server parameters.
 */
@RevisionInfo(revision = "$Revision: 1.6 $", name = "$Name: 11.0.0.329_201201102318 $")
public class LsConfigurationQuery {

  // Members ------------------------------------------------------------------

  /**
   * the name of the element in the webapplication
   */
  private String name;

  /**
   * the description of the element in the webapplication
   */
  private String description;

  /**
   * the key of the element in the webapplication
   */
  private String key;

  /**
   * the value of the element in the webapplication
   */
  private String value;

  /**
   * the standardvalue of the element in the webapplication
   */
  private String standardValue;


  /**
   * reset activate
   */
  private boolean reset;


  // constructors -------------------------------------------------------------

  /**
   * creates a query with the given values
   */
  public LsConfigurationQuery(String aName,
                              String aDescription,
                              String aKey,
                              String aValue,
                              String aStandardValue) {
    // The reset flag starts cleared, so the getters return the stored values until setReset(true)
    // is called.
    name = aName;
    description = aDescription;
    key = aKey;
    value = aValue;
    standardValue = aStandardValue;
    reset = false;
  }

  /**
   * creates an empty query
   */
  public LsConfigurationQuery() {
    this(null, null, null, null, null);
  }

  // public -------------------------------------------------------------------

  /**
   * return the name of the element in the webapplication
   */
  public String getName() {
    // While reset is set, every getter returns an empty string instead of the stored field, but
    // the fields themselves are kept, so isActive and getFilterString still see them.
    if (reset) {
      return "";
    }
    return name;
  }


  /**
   * return the description of the element in the webapplication
   */
  public String getDescription() {
    if (reset) {
      return "";
    }
    return description;
  }

  /**
   * return the key of the element in the webapplication
   */
  public String getKey() {
    if (reset) {
      return "";
    }
    return key;
  }

  /**
   * return the value of the element in the webapplication
   */
  public String getValue() {
    if (reset) {
      return "";
    }
    return value;
  }


  /**
   * return the standardvalue of the element in the webapplication
   */
  public String getStandardValue() {
    if (reset) {
      return "";
    }
    return standardValue;
  }

  /**
   * update the query values from the request
   *
   * @param req the WebletRequestImpl
   */
  public void updateFromRequest(WebletRequestImpl req) {
    // Each field is replaced, so a parameter missing from the request clears the old filter value
    // to null rather than keeping it.
    name = getReqValue("item_name", req);
    description = getReqValue("item_description", req);
    key = getReqValue("item_key", req);
    value = getReqValue("sfg_value", req);
    standardValue = getReqValue("sfg_def_value", req);
  }


  /**
   * return the value of the element in the request.
   *
   * @param param the parameter name in the request
   * @param req   the WebletRequestImpl
   */
  private String getReqValue(String param, WebletRequestImpl req) {
    // Empty parameters are turned into null so that isActive and getFilterString treat an empty
    // form field as "no filter" for that field.
    String result = req.getParameter(param);
    if (result != null && StringUtils.isEmptyString(result)) {
      result = null;
    }
    return result;
  }




  /**
   * is the query active. false, if all parameters null. else return true.
   */
  public boolean isActive() {
    // Reads the fields directly, not the getters, so the reset flag has no effect here.
    if (name == null
        && description == null
        && key == null
        && value == null
        && standardValue == null) {
      return false;
    }
    return true;
  }

  /**
   * the query is set to reset.
   */
  public void setReset(boolean aReset) {
    reset = aReset;
  }


  /**
   * the query is set to reset?.
   *
   * @return true, if query is reset.
   */
  public boolean isReset() {
    return reset;
  }


  /**
   * Return a string with the filtering parameters.
   */
  public String getFilterString(CisResourceBundle rsrc) {
    // Only non-null fields are listed, joined by ", ", for example "Name=a, Key=b" when only name
    // and key are set; with all fields null the result is an empty string.
    StringBuilder result = new StringBuilder();

    boolean addAnd = false;
    if (name != null) {
      result.append(rsrc.get("lbl-name")).append('=').append(name);
      // Once any field has been written, every following field is prefixed with a separator.
      addAnd = true;
    }

    if (description != null) {
      if (addAnd) {
        result.append(", ");
      }
      result.append(rsrc.get("lblDescription")).append("=").append(description);
      addAnd = true;
    }

    if (key != null) {
      if (addAnd) {
        result.append(", ");
      }
      result.append(rsrc.get("hflKey")).append("=").append(key);
      addAnd = true;
    }

    if (value != null) {
      if (addAnd) {
        result.append(", ");
      }
      result.append(rsrc.get("hdrValue")).append("=").append(value);
      addAnd = true;
    }

    if (standardValue != null) {
      if (addAnd) {
        result.append(", ");
      }
      // As the last field, it needs no addAnd update.
      result.append(rsrc.get("hflStandardValue")).append("=").append(standardValue);
    }

    return result.toString();
  }
}
