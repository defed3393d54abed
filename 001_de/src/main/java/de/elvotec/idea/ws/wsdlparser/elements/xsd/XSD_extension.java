/*
 * Handles xs:extension by merging the content of its base type with its own additions. The
 * accepted children depend on the parent: under simpleContent only attributes and attribute
 * groups, under complexContent also model groups; any other parent adds nothing to the accepted
 * children.
 */
package de.elvotec.idea.ws.wsdlparser.elements.xsd;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.ws.wsdlparser.DefaultElement;
import de.elvotec.idea.ws.wsdlparser.SchemaParser;
import de.elvotec.idea.ws.wsdlparser.gen.ElementData;
import de.elvotec.idea.ws.wsdlparser.gen.PlaceholderGenerator;

import java.util.Iterator;

import javax.xml.namespace.QName;

@RevisionInfo(revision = "$Revision: 1.4 $", name = "$Name: 11.0.0.329_201201102318 $")
public class XSD_extension extends DefaultElement implements XSDConstants {

    public XSD_extension(SchemaParser parser, DefaultElement parent) {
        super(parser, parent);
        
        if (parent instanceof XSD_simpleContent) {
            acceptableChilds.add(new QName(XSDConstants.NAMESPACE_URI, "attribute"));
            acceptableChilds.add(new QName(XSDConstants.NAMESPACE_URI, "attributeGroup"));
        } else if (parent instanceof XSD_complexContent) {
            acceptableChilds.add(new QName(XSDConstants.NAMESPACE_URI, "attribute"));
            acceptableChilds.add(new QName(XSDConstants.NAMESPACE_URI, "attributeGroup"));
            acceptableChilds.add(new QName(XSDConstants.NAMESPACE_URI, "group"));
            acceptableChilds.add(new QName(XSDConstants.NAMESPACE_URI, "all"));
            acceptableChilds.add(new QName(XSDConstants.NAMESPACE_URI, "choice"));
            acceptableChilds.add(new QName(XSDConstants.NAMESPACE_URI, "sequence"));
        }
    }

    public ElementData produceElementData(PlaceholderGenerator pGen, ElementData data) {
        data = super.produceElementData(pGen, data);

        // The base is resolved through the parser before the children run, so inherited content
        // comes first and the extension's own elements and attributes follow it; a base the parser
        // cannot resolve is skipped and only the children contribute.
        if (base != null) {
            DefaultElement baseElem = parser.getElementByReference(base);
            if (baseElem != null) data = baseElem.produceElementData(pGen, data);
        }

        for (Iterator iterator = childs.iterator(); iterator.hasNext();) {
            DefaultElement child = (DefaultElement) iterator.next();
            data = child.produceElementData(pGen, data);
        }
        return data;
    }

    /**
     * Read from the base attribute in closeElement; null until then, which skips base expansion.
     */
    private QName base;

    public void closeElement() {
        super.closeElement();

        base = super.getAttributeValueQName(XSDConstants.ATTR_BASE);
    }
}
