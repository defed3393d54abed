/*
 * Builds example data for an xs:all group by passing one ElementData through each child element in
 * declaration order, so every child adds to what the previous ones produced.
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
public class XSD_all extends DefaultElement {

    public XSD_all(SchemaParser parser, DefaultElement parent) {
        super(parser, parent);
        acceptableChilds.add(new QName(XSDConstants.NAMESPACE_URI, "element"));
    }

    public ElementData produceElementData(PlaceholderGenerator pGen, ElementData data) {
        data = super.produceElementData(pGen, data);
        // Every child contributes, unlike XSD_choice, which stops after the first; the data
        // returned by one child is the input of the next.
        for (Iterator iterator = childs.iterator(); iterator.hasNext();) {
            DefaultElement child = (DefaultElement) iterator.next();
            data = child.produceElementData(pGen, data);
        }
        return data;
    }
}
