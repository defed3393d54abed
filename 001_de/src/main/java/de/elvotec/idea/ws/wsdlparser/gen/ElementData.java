/*
 * Collects the example data for one schema element: its name, type, value, child element examples
 * and attribute examples. Schema element classes pass one instance along and fill it in. setArray
 * turns the data into a SOAP-encoded array by adding an arrayType attribute and switching the type
 * to soapenc Array.
 */
package de.elvotec.idea.ws.wsdlparser.gen;

import de.elvotec.common.revision.RevisionInfo;

import java.util.ArrayList;
import java.util.Collection;

import javax.xml.namespace.QName;

/**
 * $Name: 11.0.0.329_201201102318 $<br>
 * $Revision: 1.5 $<br>
 */
@RevisionInfo(revision = "$Revision: 1.5 $", name = "$Name: 11.0.0.329_201201102318 $")
public class ElementData {

	/**
	 * Both collections start empty, never null, and getters hand out these same live lists for
	 * callers to add to.
	 */
	private Collection<ElementExample> elements = new ArrayList<ElementExample>();
	private Collection<AttributeExample> attributes = new ArrayList<AttributeExample>();
	private QName value;
	private QName type;
	private QName name;
	/**
	 * Starts at 1; only setBounds changes it.
	 */
	private int bounds = 1;
  private boolean isArray = false;

	public void setType(QName type) {
		this.type = type;
	}

	public QName getType() {
		return type;
	}

	public void setValue(QName value) {
		this.value = value;
	}

	/**
	 * The whole string becomes the local part of a QName with no namespace.
	 */
	public void setValue(String value) {
		setValue(new QName(value));
	}

	public QName getValue() {
		return value;
	}

	public QName getName() {
		return name;
	}

	public void setName(QName name) {
		this.name = name;
	}

  /**
   * Each call appends another arrayType attribute, so calling it twice leaves two such attributes.
   * Example: type {ns}int with dimension 3 yields {ns}int[3].
   */
  public void setArray(final QName type, final int dimension) {
    attributes.add(AttributeExample.newInstance(new QName("http://schemas.xmlsoap.org/soap/encoding/", "arrayType"), new QName(type.getNamespaceURI(), type.getLocalPart() + "[" + dimension + "]")));
    setType(new QName("http://schemas.xmlsoap.org/soap/encoding/", "Array"));
    isArray = true;
  }

  public boolean isArray() {
    return isArray;
  }

	public Collection<ElementExample> getElements() {
		return elements;
	}

	public int getBounds() {
		return bounds;
	}

	public Collection<AttributeExample> getAttributes() {
		return attributes;
	}

  /**
   * Arguments are name first, then namespace, the reverse of the QName constructor order.
   */
  public void setName(String name, final String targetNamespace) {
    setName(new QName(targetNamespace, name));
  }

  public void setBounds(int bounds) {
    this.bounds = bounds;
  }
}
