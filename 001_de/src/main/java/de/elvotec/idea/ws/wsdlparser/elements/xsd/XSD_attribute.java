/*
 * Turns an xs:attribute into a name/value pair on the data of the enclosing element. closeElement
 * caches the fixed, use, name, ref and arrayType attributes, and produceElementData reads only
 * those cached fields, so it must run after the element has closed or every field is still null.
 */
package de.elvotec.idea.ws.wsdlparser.elements.xsd;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.ws.wsdlparser.DefaultElement;
import de.elvotec.idea.ws.wsdlparser.SchemaParser;
import de.elvotec.idea.ws.wsdlparser.gen.AttributeExample;
import de.elvotec.idea.ws.wsdlparser.gen.ElementData;
import de.elvotec.idea.ws.wsdlparser.gen.PlaceholderGenerator;

import javax.xml.namespace.QName;

@RevisionInfo(revision = "$Revision: 1.6 $", name = "$Name: 11.0.0.329_201201102318 $")
public class XSD_attribute extends DefaultElement implements XSDConstants {

    public XSD_attribute(SchemaParser parser, DefaultElement parent) {
        super(parser, parent);
        acceptableChilds.add(new QName(XSDConstants.NAMESPACE_URI, "simpleType"));
    }

    public ElementData produceElementData(PlaceholderGenerator pGen, ElementData data) {
        // A null input is replaced by a fresh ElementData, so the result is never null.
        if (data == null) data = new ElementData();

        ElementData childData = null;
        // A prohibited attribute adds nothing and data comes back unchanged; a missing use counts
        // as allowed.
        if (use == null || (!XSD_attribute.PROHIBITED.equals(use))) {
            childData = super.produceElementData(pGen, null);
            if (name != null) childData.setName(new QName(name));
            // Value precedence: the fixed text, else a placeholder generated from the name, else
            // an empty string when nothing has set a value yet.
            if (fixed != null) childData.setValue(fixed);
            else if (childData.getName() != null) childData.setValue(pGen.createPlaceholder(childData.getName()));
            else if (childData.getValue() == null) childData.setValue("");

            // Only named attributes reach the parent data; without a name the work above is
            // dropped.
            if (childData.getName() != null)
                data.getAttributes().add(
                        AttributeExample.newInstance(childData.getName(), childData.getValue()));
        }

        return data;
    }

    public static final QName ARRAY_TYPE = new QName("http://schemas.xmlsoap.org/wsdl/", "arrayType");
    private String fixed;
    private String use;
    private String name;
    private QName type;
    private QName arrayType;
    private QName ref;
    public static final String PROHIBITED = "prohibited";

    public void closeElement() {
        super.closeElement();

        fixed = super.getAttributeValue(XSDConstants.ATTR_FIXED);
        use = super.getAttributeValue(XSDConstants.ATTR_USE);
        name = super.getAttributeValue(XSDConstants.ATTR_NAME);
        ref = super.getAttributeValueQName(XSDConstants.ATTR_REF);

        // arrayType is looked up by its qualified name in the WSDL namespace rather than as a
        // plain attribute name.
        arrayType = super.getAttributeValueQNameByQName(XSD_attribute.ARRAY_TYPE);
    }

    public QName getRef() {
        return ref;
    }

    public QName getArrayType() {
        return arrayType;
    }
}
