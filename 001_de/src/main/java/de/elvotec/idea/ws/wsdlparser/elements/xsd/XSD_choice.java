/*
 * Produces example data for an xs:choice from its first alternative only, so a sample document
 * contains at most one branch. Elements, groups and nested choices or sequences are accepted as
 * alternatives.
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
public class XSD_choice extends DefaultElement implements XSDConstants {

    public XSD_choice(SchemaParser parser, DefaultElement parent) {
        super(parser, parent);
        acceptableChilds.add(new QName(XSDConstants.NAMESPACE_URI, "element"));
        acceptableChilds.add(new QName(XSDConstants.NAMESPACE_URI, "group"));
        acceptableChilds.add(new QName(XSDConstants.NAMESPACE_URI, "choice"));
        acceptableChilds.add(new QName(XSDConstants.NAMESPACE_URI, "sequence"));
    }

    public ElementData produceElementData(PlaceholderGenerator pGen, ElementData data) {
        data = super.produceElementData(pGen, data);
        // only the first alternative of a choice is used
        for (Iterator iterator = childs.iterator(); iterator.hasNext();) {
            DefaultElement child = (DefaultElement) iterator.next();
            data = child.produceElementData(pGen, data);
            // The break ends the loop after one pass: for a choice of elements a then b only a is
            // produced, and a choice with no children returns the data from super untouched by any
            // child.
            break;
        }
        return data;
    }
}
