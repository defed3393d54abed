/*
 * Base for schema type definitions that registers itself with the parser when its element closes,
 * keyed by a QName in the target namespace so elements can later find it by type.
 */
package de.elvotec.idea.ws.wsdlparser.elements.xsd;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.ws.wsdlparser.DefaultElement;
import de.elvotec.idea.ws.wsdlparser.SchemaParser;

import javax.xml.namespace.QName;

@RevisionInfo(revision = "$Revision: 1.4 $", name = "$Name: 11.0.0.329_201201102318 $")
public class TypeDefinition extends DefaultElement {

    public TypeDefinition(SchemaParser parser, DefaultElement parent) {
        super(parser, parent);
    }

    public void closeElement() {
        super.closeElement();

        // An anonymous type nested in an element is keyed by ">" plus that element's name, e.g.
        // ">order"; otherwise an unnamed type is not registered.
        String name = super.getAttributeValue(XSDConstants.ATTR_NAME);
        if (name == null && parent instanceof XSD_element) {
            name = ">" + parent.getAttributeValue(XSDConstants.ATTR_NAME);
        }

        if (name != null) {
            parser.addTypeDef(new QName(targetNamespace, name), this);
        }
    }
}
