/*
 * Models an XML Schema simpleType definition, which accepts a restriction, list or union child.
 * When closed it records its name attribute. When producing example data for a named type, it sets
 * the data's name in the target namespace and uses a generated placeholder as the value, so a
 * named simple type is always shown as a fill-in field.
 */
package de.elvotec.idea.ws.wsdlparser.elements.xsd;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.ws.wsdlparser.DefaultElement;
import de.elvotec.idea.ws.wsdlparser.SchemaParser;
import de.elvotec.idea.ws.wsdlparser.gen.ElementData;
import de.elvotec.idea.ws.wsdlparser.gen.PlaceholderGenerator;

import javax.xml.namespace.QName;

/**
 * $Name: 11.0.0.329_201201102318 $<br>
 * $Revision: 1.5 $<br>
 */
@RevisionInfo(revision = "$Revision: 1.5 $", name = "$Name: 11.0.0.329_201201102318 $")
public class XSD_simpleType extends TypeDefinition implements XSDConstants {

  public XSD_simpleType(SchemaParser parser, DefaultElement parent) {
    super(parser, parent);
    acceptableChilds.add(new QName("http://www.w3.org/2001/XMLSchema", "restriction"));
    acceptableChilds.add(new QName("http://www.w3.org/2001/XMLSchema", "list"));
    acceptableChilds.add(new QName("http://www.w3.org/2001/XMLSchema", "union"));
  }
	
	/**
	 * Set by closeElement; null for anonymous simple types, which then leave the name and value
	 * from the inherited step unchanged.
	 */
	private String name;

  public ElementData produceElementData(PlaceholderGenerator pGen, ElementData data) {
		data = super.produceElementData(pGen, data);
		if (name != null) {
			data.setName(name, targetNamespace);
      // Each call draws a new placeholder, so two uses of a type named "code" give distinct
      // parameters, "code" and then "code1".
      data.setValue(pGen.createPlaceholder(name));
    }
		return data;
	}

  public void closeElement() {
    super.closeElement();
		// Read after the inherited close handling, so produceElementData can rely on it only after
		// the element has been closed.
		name = super.getAttributeValue("name");
  }
}
