/*
 * Declares a request attribute under the fixed name "__RequestAttribute__", which getName and
 * getEventObjectName both return. It inherits the base seven standard parameters and the
 * type-check action.
 */
package de.elvotec.idea.bb.declaration.objectclass;

import de.elvotec.common.revision.RevisionInfo;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class RequestAttributeDeclObj extends AttributeDeclObj {

	public RequestAttributeDeclObj() {
		super();
	}

	public RequestAttributeDeclObj(String path, String[] currentValue, String[] newValue, String argValue) {
		super("__RequestAttribute__", path, currentValue, newValue, argValue);
	}

	public String getName() {
		return "__RequestAttribute__";
	}

	@Override
	public String getEventObjectName() {
		return getName();
	}
}
