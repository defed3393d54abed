/*
 * Creates unique placeholder strings for example values. Each placeholder wraps a parameter name
 * in fixed start and end markers. One generator keeps a count per name for its whole life, so
 * repeated names get a running number and every placeholder from the same instance is distinct.
 */
package de.elvotec.idea.ws.wsdlparser.gen;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.attr.AttributeConstants;
import de.elvotec.idea.ws.wsdlparser.SchemaParser;

import java.util.Map;
import java.util.TreeMap;

import javax.xml.namespace.QName;

/**
 * $Name: 11.0.0.329_201201102318 $<br>
 * $Revision: 1.5 $<br>
 */
@RevisionInfo(revision = "$Revision: 1.5 $", name = "$Name: 11.0.0.329_201201102318 $")
public class PlaceholderGenerator implements AttributeConstants {
  private SchemaParser parser;

  public PlaceholderGenerator(final SchemaParser parser) {
    this.parser = parser;
  }

  /**
   * Built from SOURCE_PARAM in AttributeConstants, giving the form "[#" + SOURCE_PARAM + ":" +
   * name + "#]".
   */
  public static final String PLACEHOLDER_START = "[#"+SOURCE_PARAM+":";
  public static final String PLACEHOLDER_END="#]";

  public String createPlaceholder(String name) {
    return PLACEHOLDER_START +makeParamName(name)+PLACEHOLDER_END;
  }

  /**
   * Only the local part is used, so equal local names from different namespaces share one counter.
   */
  public String createPlaceholder(QName name) {
    return createPlaceholder(name.getLocalPart());
  }

  /**
   * Maps each base name to the next suffix to use. A TreeMap needs non-null keys, so a null name
   * fails here.
   */
  private Map paramNameCount = new TreeMap();

  // appends a running number to names that were already used
  private String makeParamName(String name) {
    String result = name;
    Integer count = (Integer) paramNameCount.get(name);
    if (count != null) {
      result = name + count.intValue();
      count = count.intValue() + 1;
    } else {
      count = 1;
    }

    paramNameCount.put(name, count);
    return result;
  }

  public SchemaParser getParser() {
    return parser;
  }
}
