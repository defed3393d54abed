/*
 * Models the top-level XML Schema element. It accepts the global definition kinds as children and
 * takes targetNamespace from its attributes. When the element closes, each child that has a
 * non-empty name attribute is registered with the parser by that name. That registration is what
 * later lookups through the parser depend on.
 */
package de.elvotec.idea.ws.wsdlparser.elements.xsd;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.ws.wsdlparser.DefaultElement;
import de.elvotec.idea.ws.wsdlparser.SchemaParser;

import java.util.Iterator;

import javax.xml.namespace.QName;

import org.xml.sax.Attributes;

/**
 * $Name: 11.0.0.329_201201102318 $<br>
 * $Revision: 1.4 $<br>
 */
@RevisionInfo(revision = "$Revision: 1.4 $", name = "$Name: 11.0.0.329_201201102318 $")
public class XSD_schema extends DefaultElement implements XSDConstants {

  public XSD_schema(SchemaParser parser, DefaultElement parent) {
    super(parser, parent);
    // Only top-level definitions are listed, so particles such as sequence are not accepted
    // directly under the schema.
    acceptableChilds.add(new QName("http://www.w3.org/2001/XMLSchema", "complexType"));
    acceptableChilds.add(new QName("http://www.w3.org/2001/XMLSchema", "simpleType"));
    acceptableChilds.add(new QName("http://www.w3.org/2001/XMLSchema", "group"));
    acceptableChilds.add(new QName("http://www.w3.org/2001/XMLSchema", "attributeGroup"));
    acceptableChilds.add(new QName("http://www.w3.org/2001/XMLSchema", "element"));
    acceptableChilds.add(new QName("http://www.w3.org/2001/XMLSchema", "attribute"));
  }

  public void setAttributes(Attributes attr) {
    // super.setAttributes runs first so that getAttributeValue can see the new attributes.
    super.setAttributes(attr);
    targetNamespace = super.getAttributeValue("targetNamespace");
  }

  /**
   * Children without a name attribute, or with an empty one, such as anonymous or reference-only
   * declarations, are skipped. Registration happens only once all children have been collected,
   * since it runs at close time.
   */
  public void closeElement() {
    // register every named top-level child with the parser
    for (Iterator iterator = childs.iterator(); iterator.hasNext();) {
      DefaultElement child = (DefaultElement) iterator.next();
      String name = child.getAttributeValue("name");
      if (name != null && name.length() > 0) {
        parser.addNamedElement(name, child);
      }
    }
  }
}
