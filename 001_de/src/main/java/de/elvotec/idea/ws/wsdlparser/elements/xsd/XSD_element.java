/*
 * Produces example occurrences of an xs:element. closeElement caches the attributes;
 * produceElementData then builds, once per occurrence, data from the element's own children,
 * expands a named type or substitution group through the parser's type registry, applies name and
 * value, and appends an ElementExample to the caller's data.
 */
package de.elvotec.idea.ws.wsdlparser.elements.xsd;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.ws.wsdlparser.DefaultElement;
import de.elvotec.idea.ws.wsdlparser.SchemaParser;
import de.elvotec.idea.ws.wsdlparser.gen.ElementData;
import de.elvotec.idea.ws.wsdlparser.gen.ElementExample;
import de.elvotec.idea.ws.wsdlparser.gen.PlaceholderGenerator;

import javax.xml.namespace.QName;

@RevisionInfo(revision = "$Revision: 1.8 $", name = "$Name: 11.0.0.329_201201102318 $")
public class XSD_element extends DefaultElement implements XSDConstants {

    private String fixed;
    private String name;
    private String maxOccurs;
    private String minOccurs;
    private String nillable;
    private QName type;
    private QName substitutionGroup;
    private boolean expanding;

    public XSD_element(SchemaParser parser, DefaultElement parent) {
        super(parser, parent);

        acceptableChilds.add(new QName(XSDConstants.NAMESPACE_URI, "simpleType"));
        acceptableChilds.add(new QName(XSDConstants.NAMESPACE_URI, "complexType"));
    }

    public ElementData produceElementData(PlaceholderGenerator pGen, ElementData data) {
        if (data == null) data = new ElementData();

        // One ElementExample is added per pass, e.g. minOccurs="2" maxOccurs="5" gives two passes;
        // each pass restarts from super with null data.
        int bounds = getBounds();
        while (bounds-- > 0) {
            ElementData childData = super.produceElementData(pGen, null);
            for (DefaultElement child : childs) {
                childData = child.produceElementData(pGen, childData);
            }

            // With no type, the substitutionGroup head is used; it is stored in the type field, so
            // later calls treat it as the declared type.
            if (type == null && substitutionGroup != null) {
                type = substitutionGroup;
            }

            if (type != null) {
                DefaultElement typeElem = parser.getTypeDefinition(type);
                if (typeElem != null && !expanding) {
                    // Only types registered with the parser are expanded; an unknown type keeps
                    // the data built from the children and is left without a type. A type that is
                    // already being expanded by this element is not expanded again.
                    expanding = true;
                    // Reset in finally so an exception during expansion does not leave the flag
                    // set and block later expansions.
                    try {
                        childData = typeElem.produceElementData(pGen, childData);
                    } finally {
                        expanding = false;
                    }
                    // For array data the type is not set.
                    if (!childData.isArray()) childData.setType(type);
                }
            }

            if (name != null) childData.setName(name, targetNamespace);

            // Fixed text wins; otherwise a named element gets a placeholder only when it has no
            // child elements, and one with child elements gets a null value so its content is the
            // nested elements.
            if (fixed != null) childData.setValue(fixed);
            else if (childData.getName() != null) {
                if (childData.getElements().isEmpty())
                    childData.setValue(pGen.createPlaceholder(childData.getName()));
                else
                    childData.setValue((QName) null);
            }

            // Each example carries the total occurrence count, not its position.
            childData.setBounds(getBounds());

			// The loop stops at the first unnamed result, which is not added.
			if (childData.getName() != null) {
				data.getElements().add(ElementExample.newInstance(childData.getName(), childData.getValue(),
						childData.getBounds(), childData.getElements(), childData.getAttributes(), childData.getType()));
			} else break;
        }

        return data;
    }

    public void closeElement() {
        super.closeElement();

        fixed = super.getAttributeValue(XSDConstants.ATTR_FIXED);
        name = super.getAttributeValue(XSDConstants.ATTR_NAME);
        maxOccurs = super.getAttributeValue(XSDConstants.ATTR_MAXOCCURS);
        minOccurs = super.getAttributeValue(XSDConstants.ATTR_MINOCCURS);
        nillable = super.getAttributeValue("nillable");
        type = super.getAttributeValueQName(XSDConstants.ATTR_TYPE);
        substitutionGroup = super.getAttributeValueQName("substitutionGroup");
    }

    // number of example occurrences: at least one, never more than maxOccurs
    private int getBounds() {
        // Worked cases: minOccurs="0" maxOccurs="unbounded" gives min 1, max Integer.MAX_VALUE,
        // result 1; minOccurs="3" maxOccurs="2" gives 2; maxOccurs="0" gives 0, so
        // produceElementData adds nothing.
        int min = 1;
        int max = 1;

        if (minOccurs != null) min = BasicStringTool.toInt(minOccurs, min);
        if (maxOccurs != null) {
            if (XSD_element.UNBOUNDED.equals(maxOccurs)) max = Integer.MAX_VALUE;
            else max = BasicStringTool.toInt(maxOccurs, max);
        }
        // Optional elements are raised to one occurrence so they still appear in the example.
        if (min == 0) min = 1;
        return (max < min) ? max : min;
    }

    public static final String UNBOUNDED = "unbounded";
}
