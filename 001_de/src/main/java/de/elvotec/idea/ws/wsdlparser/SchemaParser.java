package de.elvotec.idea.ws.wsdlparser;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.log.Console;
import de.elvotec.idea.ws.wsdlparser.elements.xsd.TypeDefinition;
import de.elvotec.idea.ws.wsdlparser.elements.xsd.XSD_simpleType;
import de.elvotec.idea.ws.wsdlparser.gen.ElementData;
import de.elvotec.idea.ws.wsdlparser.gen.ElementExample;
import de.elvotec.idea.ws.wsdlparser.gen.PlaceholderGenerator;
import de.elvotec.liveserver.logging.BasicLoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.lang.reflect.Constructor;
import java.util.Map;
import java.util.Stack;
import java.util.TreeMap;

import javax.xml.namespace.QName;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler building a hierarchy of wsdl/xsd elements from XML schema documents.
 */
@RevisionInfo(revision = "$Revision: 1.13 $", name = "$Name: 11.0.0.329_201201102318 $")
public class SchemaParser extends DefaultHandler {
  //~ Instance fields ------------------------------------
  private static Logger webservicesLogger = LoggerFactory.getLogger(BasicLoggerConstants.WEBSERVICES);
  public static final String SCHEMAPARSER_ELEMENTS_XSD_PACKAGE = "de.elvotec.idea.ws.wsdlparser.elements.xsd.XSD_";
  public static final String SCHEMAPARSER_ELEMENTS_PACKAGE = "de.elvotec.idea.ws.wsdlparser.elements.";

  public ElementExample getElementExample(QName name, QName type, PlaceholderGenerator pGen) {
    ElementExample example = null;
    if (type != null) {
      if (pGen == null) {
        pGen = new PlaceholderGenerator(this);
      }
      ElementData data = getTypeData(type, pGen);
      if (data != null) {
        if (name != null) {
          data.setName(name);
        }
        // Leaf data gets a placeholder value; data with child elements gets none, so an example
        // carries either a value or children.
        if (data.getElements().isEmpty()) {
          data.setValue(pGen.createPlaceholder(name));
        } else {
          data.setValue((QName)null);
        }
        // Array types and names starting with ">" are not copied onto the example as its type.
        if (!data.isArray() && !type.getLocalPart().startsWith(">")) {
          data.setType(type);
        }
        example = ElementExample.newInstance(data.getName(), data.getValue(), data.getBounds(),
                                             data.getElements(), data.getAttributes(), data.getType());
      }
    }
    return example;
  }

  private ElementData getTypeData(QName type, PlaceholderGenerator pGen) {
    ElementData data = null;
    TypeDefinition typeDef = getTypeDefinition(type);
    if (typeDef != null) {
      data = typeDef.produceElementData(pGen, null);
    }
    return data;
  }

  //finds the type definition for the given type name in the parsed schema element hierarchie.
  //xsd built-in types and unknown types yield a simple type.
  public TypeDefinition getTypeDefinition(QName type) {
    TypeDefinition typeDef = null;
    // Every XML Schema built-in type is handled as a generic simple type.
    if ("http://www.w3.org/2001/XMLSchema".equals(type.getNamespaceURI())) {
      typeDef = new XSD_simpleType(this, null);
    } else {
      typeDef = typeDefs.get(type);
    }
    // An unknown type also falls back to a simple type, so this never returns null.
    if (typeDef == null) {
      typeDef = new XSD_simpleType(this, null);
    }
    return typeDef;
  }

  //~ Instance fields ------------------------------------

  private Stack<DefaultElement> elementStack;
  private Map<String,String> namespace2Package;

  //~ Constructors ---------------------------------------

//Constructs a schema parser which parses a wsdl descriptor producing a hierarchie of wsdl/xsd elements.
  public SchemaParser() {
    elementStack = new Stack<DefaultElement>();
    namespace2Package = new TreeMap<String,String>();
    // Only XML Schema elements map to the XSD_ classes; any other namespace uses the generic
    // elements package, so for example "element" in the schema namespace becomes XSD_element.
    namespace2Package.put("http://www.w3.org/2001/XMLSchema", SCHEMAPARSER_ELEMENTS_XSD_PACKAGE);
  }

  //~ Methods --------------------------------------------

  @Override
  public void startElement(String namespaceURI, String localName, String qName, Attributes attr)
      throws SAXException {
    String packageName = namespace2Package.get(namespaceURI);
    if (packageName == null) {
      packageName = SCHEMAPARSER_ELEMENTS_PACKAGE;
    }
    //if we are currently inside an xml element we try to create a
//specific (according to the element class name) instance of a wsdl element
//which should be a valid child of the current element,
//else we create a dummy element. This way we filter out all irrelevant xml
//and do not need to parse the complete wsdl/xsd but just a subset of elements.
    DefaultElement current = null;
    // The stack is empty only for the document root, which therefore always becomes a plain
    // DefaultElement.
    if (!elementStack.isEmpty()) {
      current = elementStack.peek();
    }
    Class<?> elementClass = null;
    try {
      // A specific class is looked up only when the current element accepts this child; a missing
      // class is expected and ignored.
      if ((current != null) && current.acceptChild(new QName(namespaceURI, localName))) {
        elementClass = Class.forName(packageName + localName);
      }
    } catch (ClassNotFoundException ex) {
      ex.printStackTrace(Console.ignore);
    }
    // Anything not found or not a DefaultElement subclass falls back to the generic element.
    if ((elementClass == null) || !DefaultElement.class.isAssignableFrom(elementClass)) {
      elementClass = DefaultElement.class;
    }
    DefaultElement element = null;
    try {
      // Every element class must offer a public constructor taking the parser and the parent
      // element; otherwise the generic element is used.
      Constructor constructor = elementClass.getConstructor(SchemaParser.class, DefaultElement.class);
      if (constructor != null) {
        element = (DefaultElement)constructor.newInstance(this, current);
      }
    }
    catch (IllegalAccessException ex) {
      webservicesLogger.info("SchemaParser ex1", ex);
    }
    catch (InstantiationException ex) {
      webservicesLogger.info("SchemaParser ex2", ex);

    }
    catch (Exception ex) {
      webservicesLogger.info("SchemaParser ex3", ex);
    }
    if (element == null) {
      element = new DefaultElement(this, current);
    }
    element.setAttributes(attr);
    // The default namespace is captured at start time because the prefix mappings change as the
    // parser moves on.
    element.setDefaultNamespace(getNamespaceForPrefix(""));
    if (current != null) {
      // Only specific elements are added as children; generic ones stay on the stack to keep
      // nesting balanced but are left out of the tree.
      if (element.getClass() != DefaultElement.class) {
        current.addChild(element);
      }
    }
    elementStack.push(element);
  }

  @Override
  public void endElement(String namespaceURI, String localName, String qName)
      throws SAXException {
    // Pop rather than peek so the stack depth follows the nesting of start and end tags.
    DefaultElement current = elementStack.pop(); // not peek !!!!
    if (current != null) {
      current.closeElement();
    }
  }

  protected Map<String,String> prefixMapping = new TreeMap<String,String>();
  private Map<String,Stack<String>> outerPrefixMappings = new TreeMap<String,Stack<String>>();

  @Override
  public void startPrefixMapping(String mapping, String ns) {
    String outer = prefixMapping.get(mapping);
    if (outer != null) {
      Stack<String> outers = outerPrefixMappings.get(mapping);
      if (outers == null) {
        outers = new Stack<String>();
        outerPrefixMappings.put(mapping, outers);
      }
      outers.push(outer);
    }
    prefixMapping.put(mapping, ns);
  }

  @Override
  public void endPrefixMapping(String prefix) {
    // An outer binding of the same prefix is restored; otherwise the mapping is dropped.
    Stack<String> outers = outerPrefixMappings.get(prefix);
    if ((outers != null) && !outers.isEmpty()) {
      prefixMapping.put(prefix, outers.pop());
    } else {
      prefixMapping.remove(prefix);
    }
  }

  public String getNamespaceForPrefix(String prefix) {
    String result = prefixMapping.get(prefix);
    if (result == null) {
      // An unbound prefix resolves to the empty namespace rather than null.
      result = "";
    }
    return result;
  }

  //all type elements by xmlns:name
  protected Map<QName,TypeDefinition> typeDefs = new TreeMap<QName,TypeDefinition>(new QNameComparator());

  public void addTypeDef(QName name, TypeDefinition child) {
    typeDefs.put(name, child);
  }

  protected Map<QName,DefaultElement> idRefs = new TreeMap<QName,DefaultElement>(new QNameComparator());
  private Map<String,DefaultElement> namedElements = new TreeMap<String,DefaultElement>();

  //register an element with a given id, to not search the complete element hirarchie
  //each time a reference to an element by its id is required.
  public void addIdRef(String id, DefaultElement element) {
    // Ids are stored without a namespace, so only a ref without a namespace will match them in
    // idRefs.
    QName name = new QName(id);
    idRefs.put(name, element);
  }

  public DefaultElement getElementByReference(QName ref) {
    DefaultElement element = null;
    // Ids are looked up first; named elements match by local part only, ignoring the namespace.
    element = idRefs.get(ref);
    if (element == null) {
      element = getNamedElement(ref);
    }
    return element;
  }

  public void addNamedElement(String name, DefaultElement element) {
    namedElements.put(name, element);
  }

  public DefaultElement getNamedElement(QName name) {
    return namedElements.get(name.getLocalPart());
  }
}
