/*
 * Models an XML Schema sequence. It accepts elements, groups and nested choice or sequence
 * particles, and builds example data by passing one ElementData through the inherited step and
 * then through each child in document order. The data is passed along, not merged, so each child
 * works on what the children before it produced.
 */
package de.elvotec.idea.ws.wsdlparser.elements.xsd;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.ws.wsdlparser.DefaultElement;
import de.elvotec.idea.ws.wsdlparser.SchemaParser;
import de.elvotec.idea.ws.wsdlparser.gen.ElementData;
import de.elvotec.idea.ws.wsdlparser.gen.PlaceholderGenerator;

import java.util.Iterator;

import javax.xml.namespace.QName;

/**
 * $Name: 11.0.0.329_201201102318 $<br>
 * $Revision: 1.4 $<br>
 */
@RevisionInfo(revision = "$Revision: 1.4 $", name = "$Name: 11.0.0.329_201201102318 $")
public class XSD_sequence extends DefaultElement implements XSDConstants {

  public XSD_sequence(SchemaParser parser, DefaultElement parent) {
    super(parser, parent);
    // Nested sequence is accepted, so sequences can be nested to any depth through this same
    // class.
    acceptableChilds.add(new QName("http://www.w3.org/2001/XMLSchema", "element"));
    acceptableChilds.add(new QName("http://www.w3.org/2001/XMLSchema", "group"));
    acceptableChilds.add(new QName("http://www.w3.org/2001/XMLSchema", "choice"));
    acceptableChilds.add(new QName("http://www.w3.org/2001/XMLSchema", "sequence"));
  }

  /**
   * Each child's return value becomes the input for the next child. A child may therefore replace
   * the data object rather than just modify it.
   */
  public ElementData produceElementData(PlaceholderGenerator pGen, ElementData data) {
    data = super.produceElementData(pGen, data);
    for (Iterator iterator = childs.iterator(); iterator.hasNext();) {
      DefaultElement child = (DefaultElement) iterator.next();
      data = child.produceElementData(pGen, data);
    }
    return data;
  }
}
