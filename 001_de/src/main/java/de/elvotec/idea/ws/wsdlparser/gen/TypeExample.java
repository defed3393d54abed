/*
 * The base example class, holding a single value as a QName. ElementExample and SimpleTypeExample
 * extend it.
 */
package de.elvotec.idea.ws.wsdlparser.gen;

import de.elvotec.common.revision.RevisionInfo;

import javax.xml.namespace.QName;

/**
 * $Name: 11.0.0.329_201201102318 $<br>
 * $Revision: 1.4 $<br>
 */
@RevisionInfo(revision = "$Revision: 1.4 $", name = "$Name: 11.0.0.329_201201102318 $")
public class TypeExample {

	/* Value for primitive types (like xsd:string) */
	private QName value;

	public TypeExample() {
	}

	public QName getValue() {
		return value;
	}

	/**
	 * The string becomes the local part of a QName with no namespace; this is how placeholder
	 * strings are stored.
	 */
	public void setValue(String string) {
		setValue(new QName(string));
	}

	public void setValue(QName value) {
		this.value = value;
	}

}
