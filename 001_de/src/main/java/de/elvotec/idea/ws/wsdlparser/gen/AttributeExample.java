/*
 * A name/value pair of QNames describing one attribute on an example element. It is created only
 * through the two static factories, because the constructor is private.
 */
package de.elvotec.idea.ws.wsdlparser.gen;

import de.elvotec.common.revision.RevisionInfo;

import javax.xml.namespace.QName;

/**
 * $Name: 11.0.0.329_201201102318 $<br>
 * $Revision: 1.4 $<br>
 */
@RevisionInfo(revision = "$Revision: 1.4 $", name = "$Name: 11.0.0.329_201201102318 $")
public class AttributeExample {

	/**
	 * Each string becomes a QName with no namespace, so a prefixed string such as "a:b" is kept
	 * whole as a local part.
	 */
	public static AttributeExample newInstance(String name, String value) {
		AttributeExample result = new AttributeExample();
		result.setName(new QName(name));
		result.setValue(new QName(value));
		return result;
	}

  public static AttributeExample newInstance(QName name, QName value) {
    AttributeExample result = new AttributeExample();
    result.setName(name);
    result.setValue(value);
    return result;
  }

	/**
	 * Private, so the factories are the only way to create an instance.
	 */
	private AttributeExample() {
	}
	
	private QName name;

	private QName value;

	public QName getName() {
		return name;
	}

	public QName getValue() {
		return value;
	}

	public void setName(QName string) {
		name = string;
	}

	public void setValue(QName string) {
		value = string;
	}

}
