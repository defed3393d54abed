/*
 * Models an XML Schema restriction element during parsing and later adds its share to the example
 * data built for a type. The constructor picks which child names are accepted based on the kind of
 * parent, and closeElement records the base attribute. produceElementData then folds in the data
 * of the base definition and of each child, in that order. When the base is the SOAP encoding
 * Array type, an arrayType attribute child decides the item type and the result becomes an array
 * description.
 */
package de.elvotec.idea.ws.wsdlparser.elements.xsd;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.ws.wsdlparser.DefaultElement;
import de.elvotec.idea.ws.wsdlparser.SchemaParser;
import de.elvotec.idea.ws.wsdlparser.gen.ElementData;
import de.elvotec.idea.ws.wsdlparser.gen.ElementExample;
import de.elvotec.idea.ws.wsdlparser.gen.PlaceholderGenerator;

import java.util.Iterator;

import javax.xml.namespace.QName;

/**
 * $Name: 11.0.0.329_201201102318 $<br>
 * $Revision: 1.6 $<br>
 */
@RevisionInfo(revision = "$Revision: 1.6 $", name = "$Name: 11.0.0.329_201201102318 $")
public class XSD_restriction extends DefaultElement implements XSDConstants {

  public XSD_restriction(SchemaParser parser, DefaultElement parent) {
    // The parent is passed in, so the instanceof checks below can choose the accepted child names.
    // A parent of any other kind adds none here.
    super(parser, parent);

    // where am I?
    if (parent instanceof XSD_simpleContent) {
      acceptableChilds.add(new QName("http://www.w3.org/2001/XMLSchema", "attribute"));
      acceptableChilds.add(new QName("http://www.w3.org/2001/XMLSchema", "attributeGroup"));
    } else if (parent instanceof XSD_complexContent) {
      // Under complex content, particle groups (group, all, choice, sequence) are accepted as well
      // as attributes.
      acceptableChilds.add(new QName("http://www.w3.org/2001/XMLSchema", "attribute"));
      acceptableChilds.add(new QName("http://www.w3.org/2001/XMLSchema", "attributeGroup"));
      acceptableChilds.add(new QName("http://www.w3.org/2001/XMLSchema", "group"));
      acceptableChilds.add(new QName("http://www.w3.org/2001/XMLSchema", "all"));
      acceptableChilds.add(new QName("http://www.w3.org/2001/XMLSchema", "choice"));
      acceptableChilds.add(new QName("http://www.w3.org/2001/XMLSchema", "sequence"));
    } else if (parent instanceof XSD_simpleType) {
      // Under a simple type, only a nested anonymous simpleType is added.
      acceptableChilds.add(new QName("http://www.w3.org/2001/XMLSchema", "simpleType"));
    }
  }

  public static final QName SOAPENC_ARRAY = new QName("http://schemas.xmlsoap.org/soap/encoding/", "Array");
  public static final QName SOAPENC_ARRAY_TYPE = new QName("http://schemas.xmlsoap.org/soap/encoding/", "arrayType");

  /**
   * Stays null until closeElement runs, so produceElementData called before then skips both the
   * base lookup and the array step.
   */
  private QName base;

  /**
   * The order matters: inherited data first, then the base type's data, then the children. The
   * array step comes last because it counts item examples already added by the steps before it.
   */
  public ElementData produceElementData(PlaceholderGenerator pGen, ElementData data) {
    data = super.produceElementData(pGen, data);
    if (base != null) {
      // If the reference cannot be resolved, the base contributes nothing and no error is raised.
      DefaultElement baseElem = parser.getElementByReference(base);
      if (baseElem != null) {
        data = baseElem.produceElementData(pGen, data);
      }
    }
    for (Iterator iterator = childs.iterator(); iterator.hasNext();) {
      DefaultElement child = (DefaultElement) iterator.next();
      data = child.produceElementData(pGen, data);
    }
    // Only a base equal to the SOAP encoding Array QName triggers array handling.
    if (base != null && SOAPENC_ARRAY.equals(base)) makeArray(data, pGen);

    return data;
  }

  /**
   * Finds the first attribute child that refers to arrayType and carries an arrayType value. The
   * loop stops there, so any later matching attributes are ignored.
   */
  private void makeArray(final ElementData data, final PlaceholderGenerator pGen) {
    QName type = null;
    for (Iterator iterator = childs.iterator(); iterator.hasNext();) {
      DefaultElement child = (DefaultElement) iterator.next();
      if (!(child instanceof XSD_attribute)) continue;
      QName ref = ((XSD_attribute)child).getRef();
      QName arrayType = ((XSD_attribute)child).getArrayType();

      if (ref != null && SOAPENC_ARRAY_TYPE.equals(ref) && arrayType != null) {
        String typeLocalName = arrayType.getLocalPart();
        // Only one trailing "[]" is removed, so a local part of "string[]" becomes "string" and
        // "int[][]" becomes "int[]".
        if (typeLocalName.endsWith("[]")) {
          typeLocalName = typeLocalName.substring(0, typeLocalName.length() - 2);
        }
        String namespaceURI = arrayType.getNamespaceURI();
        // An empty or missing namespace on the arrayType value falls back to
        // getDefaultNamespace().
        if (namespaceURI == null || namespaceURI.length() == 0) namespaceURI = getDefaultNamespace();
        type = new QName(namespaceURI, typeLocalName);
        break;
      }
    }

    if (type != null) {
      // Counts item examples already present whose type equals the item type; that count becomes
      // the array dimension.
      int typeExampleCount = 0;
      for (Iterator iterator = data.getElements().iterator(); iterator.hasNext();) {
        ElementExample element = (ElementExample)iterator.next();
        if (type.equals(element.getType())) typeExampleCount++;
      }
      // If no such example exists, one example named soapenc item is added, so the array is never
      // described with size 0.
      if (typeExampleCount == 0) {
        data.getElements().add(parser.getElementExample(new QName("http://schemas.xmlsoap.org/soap/encoding/", "item"), type, pGen));
        typeExampleCount = 1;
      }
      // For an item type {ns}string and a count of 2, ElementData receives an arrayType attribute
      // of {ns}string[2] and its type becomes soapenc Array.
      data.setArray(type, typeExampleCount);
    }
  }

  public void closeElement() {
    super.closeElement();
    // Read after super.closeElement() has completed its own handling.
    base = super.getAttributeValueQName("base");
  }
}
