/*
 * Declares a cookie attribute under the fixed name "__CookieAttribute__" that has no standard
 * parameter types.
 */
package de.elvotec.idea.bb.declaration.objectclass;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.event.api.EventParameter;

import java.util.ArrayList;
import java.util.List;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class CookieAttributeDeclObj extends AttributeDeclObj {

	public CookieAttributeDeclObj() {
		super();
	}

	public CookieAttributeDeclObj(String path, String[] currentValue, String[] newValue, String argValue) {
		super("__CookieAttribute__", path, currentValue, newValue, argValue);
	}

	/**
	 * Returns an empty array, so after init() getStandardParameterTypes gives an empty array
	 * rather than null. The inherited type-check action is still added.
	 */
	@Override
	public EventParameter[] initStandardParameterTypes() {
		List<EventParameter> paramList = new ArrayList<EventParameter>();

		return paramList.toArray(new EventParameter[paramList.size()]);
	}

	public String getName() {
		return "__CookieAttribute__";
	}

	@Override
	public String getEventObjectName() {
		return getName();
	}
}
