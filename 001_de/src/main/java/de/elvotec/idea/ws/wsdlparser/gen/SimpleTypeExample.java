/*
 * A type example whose value is a fresh placeholder from a given PlaceholderGenerator.
 */
package de.elvotec.idea.ws.wsdlparser.gen;

import de.elvotec.common.revision.RevisionInfo;

/**
 * $Name: 11.0.0.329_201201102318 $<br>
 * $Revision: 1.4 $<br>
 */
@RevisionInfo(revision = "$Revision: 1.4 $", name = "$Name: 11.0.0.329_201201102318 $")
public class SimpleTypeExample extends TypeExample {

	/**
	 * Each call uses up a number for the name in pGen's counter.
	 */
	public static SimpleTypeExample newInstance(String name, PlaceholderGenerator pGen) {
		SimpleTypeExample result = new SimpleTypeExample();
    result.setValue(pGen.createPlaceholder(name));
		return result;
	}

}
