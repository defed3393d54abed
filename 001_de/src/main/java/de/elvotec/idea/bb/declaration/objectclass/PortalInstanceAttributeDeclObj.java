/*
 * Declares a portal instance attribute under the fixed name "__PortalInstanceAttribute__", which
 * getName and getEventObjectName both return. It inherits the base seven standard parameters and
 * the type-check action unchanged.
 */
package de.elvotec.idea.bb.declaration.objectclass;

import de.elvotec.common.revision.RevisionInfo;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class PortalInstanceAttributeDeclObj extends AttributeDeclObj {

	public PortalInstanceAttributeDeclObj() {
		super();
	}

	public PortalInstanceAttributeDeclObj(String path, String[] currentValue, String[] newValue, String argValue) {
		super("__PortalInstanceAttribute__", path, currentValue, newValue, argValue);
	}

	public String getName() {
		return "__PortalInstanceAttribute__";
	}

	@Override
	public String getEventObjectName() {
		return getName();
	}
}
