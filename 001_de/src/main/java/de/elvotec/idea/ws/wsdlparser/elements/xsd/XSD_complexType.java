/*
 * Builds example data for an xs:complexType and, through TypeDefinition, registers the type with
 * the parser when it closes. Content models, attributes and derived content are folded into one
 * ElementData in declaration order, after which the type's own name is set on the result.
 */
package de.elvotec.idea.ws.wsdlparser.elements.xsd;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.ws.wsdlparser.DefaultElement;
import de.elvotec.idea.ws.wsdlparser.SchemaParser;
import de.elvotec.idea.ws.wsdlparser.gen.ElementData;
import de.elvotec.idea.ws.wsdlparser.gen.PlaceholderGenerator;

import java.util.Iterator;

import javax.xml.namespace.QName;

@RevisionInfo(revision = "$Revision: 1.5 $", name = "$Name: 11.0.0.329_201201102318 $")
public class XSD_complexType extends TypeDefinition implements XSDConstants {

    /**
     * Cached by closeElement; null for an anonymous type nested inside an element.
     */
    private String name;

    public XSD_complexType(SchemaParser parser, DefaultElement parent) {
        super(parser, parent);

        acceptableChilds.add(new QName(XSDConstants.NAMESPACE_URI, "simpleContent"));
        acceptableChilds.add(new QName(XSDConstants.NAMESPACE_URI, "complexContent"));
        acceptableChilds.add(new QName(XSDConstants.NAMESPACE_URI, "group"));
        acceptableChilds.add(new QName(XSDConstants.NAMESPACE_URI, "all"));
        acceptableChilds.add(new QName(XSDConstants.NAMESPACE_URI, "choice"));
        acceptableChilds.add(new QName(XSDConstants.NAMESPACE_URI, "sequence"));
        acceptableChilds.add(new QName(XSDConstants.NAMESPACE_URI, "attribute"));
        acceptableChilds.add(new QName(XSDConstants.NAMESPACE_URI, "attributeGroup"));
    }

    public ElementData produceElementData(PlaceholderGenerator pGen, ElementData data) {
        data = super.produceElementData(pGen, data);
        for (Iterator iterator = childs.iterator(); iterator.hasNext();) {
            DefaultElement child = (DefaultElement) iterator.next();
            data = child.produceElementData(pGen, data);
        }

        // Set after all children ran, so it replaces any name they set; an anonymous type leaves
        // the name as the children left it.
        if (name != null) data.setName(name, targetNamespace);

        return data;
    }

    public void closeElement() {
        // TypeDefinition runs first and registers the type; the name is then cached for
        // produceElementData.
        super.closeElement();

        name = super.getAttributeValue(XSDConstants.ATTR_NAME);
    }
}
