/*
 * Declares a user attribute under "__UserAttribute__", whose parameter set is the base seven plus
 * Encrypted.
 */
package de.elvotec.idea.bb.declaration.objectclass;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.event.api.EventParameter;

import java.util.List;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class UserAttributeDeclObj extends AttributeDeclObj {

	public UserAttributeDeclObj() {
		super();
	}

	public UserAttributeDeclObj(String path, String[] currentValue, String[] newValue, String argValue) {
		super("__UserAttribute__", path, currentValue, newValue, argValue);
	}


	public String getName() {
		return "__UserAttribute__";
	}

	@Override
	public String getEventObjectName() {
		return getName();
	}

	/**
	 * Starts from a newly built base list, so the entries are Type, Default, Values, Multivalue,
	 * MultivalueSize, MultivalueMode, Readonly, then Encrypted as the eighth. Any entry added to
	 * the base list appears here too.
	 */
	protected EventParameter[] initStandardParameterTypes() {
		List<EventParameter> paramList = super.getStandardParameterTypesList();

		EventParameter param = new EventParameter("DeclarationStandardParam-Encrypted", false, false);
		paramList.add(param);

		return paramList.toArray(new EventParameter[paramList.size()]);
	}
}
