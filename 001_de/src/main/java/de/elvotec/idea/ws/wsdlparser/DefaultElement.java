/*
 * Holds one parsed schema node. The parser constructs it with its parent and copies the SAX
 * attributes into it. The parser then adds it to the parent's children and calls closeElement when
 * the element ends, which registers its id and resolves its ref attribute. produceElementData
 * follows that ref through the parser's id and name registries and lets the referenced element
 * fill the data; a plain DefaultElement adds nothing of its own. Attribute lookups need
 * setAttributes to have run first, since attr starts out null.
 */
package de.elvotec.idea.ws.wsdlparser;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.ws.wsdlparser.elements.xsd.XSDConstants;
import de.elvotec.idea.ws.wsdlparser.gen.ElementData;
import de.elvotec.idea.ws.wsdlparser.gen.PlaceholderGenerator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.xml.namespace.QName;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

/**
 * generic element of WSDL Parser
 */
@RevisionInfo(revision = "$Revision: 1.7 $", name = "$Name: 11.0.0.329_201201102318 $")
public class DefaultElement implements XSDConstants {
  protected DefaultElement parent;
  protected SchemaParser parser;
  protected String targetNamespace = null;
  protected String defaultNamespace = null;

  public void setDefaultNamespace(String defaultNamespace) {
    this.defaultNamespace = defaultNamespace;
  }

  public String getDefaultNamespace() {
    return defaultNamespace;
  }

  /**
   * The target namespace is inherited from the parent; a root element without parent keeps it
   * null.
   */
  public DefaultElement(SchemaParser parser, DefaultElement parent) {
    this.parent = parent;
    this.parser = parser;
    if (parent != null) {
      targetNamespace = parent.targetNamespace;
    }
  }

  /**
   * A null data argument starts a fresh ElementData. When ref is null (closeElement not yet run)
   * or cannot be resolved, the data is returned unchanged.
   */
  public ElementData produceElementData(PlaceholderGenerator pGen, ElementData data) {
    if (data == null) {
      data = new ElementData();
    }
    if (ref != null) {
      DefaultElement refElem = parser.getElementByReference(ref);
      if (refElem != null) {
        data = refElem.produceElementData(pGen, data);
      }
    }
    return data;
  }

  /**
   * Membership is decided by QNameComparator, so namespace URI and local part are compared rather
   * than QName.equals.
   */
  protected SortedSet<QName> acceptableChilds = new TreeSet<QName>(new QNameComparator());
  private Attributes attr;

  public boolean acceptChild(QName child) {
    // A plain DefaultElement accepts any child, while subclasses accept only listed names; a
    // subclass with an empty set rejects every child, so the parser makes dummy elements for them.
    return this.getClass() == DefaultElement.class || acceptableChilds.contains(child);
  }

  public void setAttributes(Attributes attr) {
    // Copied because SAX only guarantees the passed Attributes during the startElement call.
    this.attr = new AttributesImpl(attr);
  }

  protected Collection<DefaultElement> childs = new ArrayList<DefaultElement>();
  public String id;
  protected QName ref;

  public void addChild(DefaultElement element) {
    childs.add(element);
  }

  public void setSchemaParser(SchemaParser parser) {
    this.parser = parser;
  }

  public String getAttributeValue(String name) {
    return attr.getValue(name);
  }

  public QName getAttributeValueQName(String name) {
    QName result = null;
    String value = getAttributeValue(name);
    if (value != null) {
      // A value such as "tns:Foo" is split at the first colon and the prefix is resolved through
      // the prefix mappings in scope; an unknown prefix yields the empty namespace. A value
      // without prefix lies in the default namespace of the element.
      int nsEnd = value.indexOf(':');
      if (nsEnd != -1) {
        String ns = value.substring(0, nsEnd);
        value = value.substring(nsEnd + 1);
        ns = parser.getNamespaceForPrefix(ns);
        result = new QName(ns, value);
      } else {
        result = new QName(getDefaultNamespace(), value);
      }
    }
    return result;
  }

  /**
   * Runs once all attributes are known; prefix mappings are still in scope here, so the prefix of
   * ref resolves correctly.
   */
  public void closeElement() {
    String id = getAttributeValue("id");
    if (id != null) {
      parser.addIdRef(id, this);
    }
    ref = getAttributeValueQName("ref");
  }

  /**
   * Unlike getAttributeValueQName, an unprefixed value gets the empty namespace instead of the
   * default one: "Foo" yields a QName with namespace "" and local part "Foo".
   */
  public QName getAttributeValueQNameByQName(QName qName) {
    QName result = null;
    String value = attr.getValue(qName.getNamespaceURI(), qName.getLocalPart());
    if (value != null) {
      int nsEnd = value.indexOf(':');
      if (nsEnd != -1) {
        String ns = value.substring(0, nsEnd);
        value = value.substring(nsEnd + 1);
        ns = parser.getNamespaceForPrefix(ns);
        result = new QName(ns, value);
      } else {
        result = new QName(value);
      }
    }
    return result;
  }
}
