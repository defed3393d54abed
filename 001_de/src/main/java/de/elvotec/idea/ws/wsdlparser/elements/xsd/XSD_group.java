/*
 * Expands an xs:group by passing the caller's ElementData through its all, choice or sequence
 * children in declaration order, so the group's content joins the data passed in.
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
public class XSD_group extends DefaultElement implements XSDConstants {

    public XSD_group(SchemaParser parser, DefaultElement parent) {
        super(parser, parent);
        acceptableChilds.add(new QName(XSDConstants.NAMESPACE_URI, "all"));
        acceptableChilds.add(new QName(XSDConstants.NAMESPACE_URI, "choice"));
        acceptableChilds.add(new QName(XSDConstants.NAMESPACE_URI, "sequence"));
    }

    public ElementData produceElementData(PlaceholderGenerator pGen, ElementData data) {
        data = super.produceElementData(pGen, data);
        // Each child receives the data the previous one returned; a group with no children returns
        // only the result of super.
        for (Iterator iterator = childs.iterator(); iterator.hasNext();) {
            DefaultElement child = (DefaultElement) iterator.next();
            data = child.produceElementData(pGen, data);
        }
        return data;
    }
}
