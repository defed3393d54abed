/*
 * Wraps the restriction or extension of an xs:complexContent, passing the caller's ElementData
 * through each child in order so the derived content lands in the same data as the surrounding
 * complex type.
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
public class XSD_complexContent extends DefaultElement implements XSDConstants {

    public XSD_complexContent(SchemaParser parser, DefaultElement parent) {
        super(parser, parent);
        acceptableChilds.add(new QName(XSDConstants.NAMESPACE_URI, "restriction"));
        acceptableChilds.add(new QName(XSDConstants.NAMESPACE_URI, "extension"));
    }

    public ElementData produceElementData(PlaceholderGenerator pGen, ElementData data) {
        data = super.produceElementData(pGen, data);
        // A valid schema gives a single restriction or extension here, but every accepted child is
        // folded in.
        for (Iterator iterator = childs.iterator(); iterator.hasNext();) {
            DefaultElement child = (DefaultElement) iterator.next();
            data = child.produceElementData(pGen, data);
        }
        return data;
    }
}
