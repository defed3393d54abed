/*
 * Declares a session attribute under "__SessionAttribute__" with the base seven standard
 * parameters. After the no-arg constructor, getObjectClassName is null while getName still returns
 * the fixed name.
 */
package de.elvotec.idea.bb.declaration.objectclass;

import de.elvotec.common.revision.RevisionInfo;

/**
 * Whale Session Attribut.
 *
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class SessionAttributeDeclObj extends AttributeDeclObj {

	public SessionAttributeDeclObj(String path, String[] currentValue, String[] newValue, String argValue) {
		super("__SessionAttribute__",
				path, currentValue, newValue, argValue);
	}

	public SessionAttributeDeclObj() {
		super();
	}


	public String getName() {
		return "__SessionAttribute__";
	}

	@Override
	public String getEventObjectName() {
		return getName();
	}

}
