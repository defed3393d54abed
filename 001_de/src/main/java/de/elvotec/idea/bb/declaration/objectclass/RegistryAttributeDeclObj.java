/*
 * Declares a registry attribute under the fixed name "__RegistryAttribute__", which getName and
 * getEventObjectName also return, with a reduced set of five standard parameters.
 */
package de.elvotec.idea.bb.declaration.objectclass;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.declaration.DeclarationConstants;
import de.elvotec.idea.bb.event.api.EventParameter;

import java.util.ArrayList;
import java.util.List;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class RegistryAttributeDeclObj extends AttributeDeclObj {

	public RegistryAttributeDeclObj() {
		super();
	}

	public RegistryAttributeDeclObj(String path, String[] currentValue, String[] newValue, String argValue) {
		super("__RegistryAttribute__", path, currentValue, newValue, argValue);
	}

	/**
	 * The override is public where the base hook is protected. The list is built independently of
	 * the base list: it keeps Type, Default, Values and Multivalue, drops MultivalueSize,
	 * MultivalueMode and Readonly, and appends Encrypted. This is the same five-entry order as the
	 * group attribute, so base list changes do not reach it.
	 */
	public EventParameter[] initStandardParameterTypes() {
		List<EventParameter> paramList = new ArrayList<EventParameter>();

		// Datatype
		EventParameter param = new EventParameter("DeclarationStandardParam-Type", 4, "", Integer.toString(2));
		param.setSelectValues(DeclarationConstants.SELECT_VALUES);
		paramList.add(param);

		// Default
		param = new EventParameter("DeclarationStandardParam-Default", "", "");
		paramList.add(param);

		// Values
		param = new EventParameter("DeclarationStandardParam-Values", "", "");
		paramList.add(param);

		// Multivalue
		param = new EventParameter("DeclarationStandardParam-Multivalue", false, false);
		paramList.add(param);

		param = new EventParameter("DeclarationStandardParam-Encrypted", false, false);
		paramList.add(param);

		return paramList.toArray(new EventParameter[paramList.size()]);
	}

	public String getName() {
		return "__RegistryAttribute__";
	}

	@Override
	public String getEventObjectName() {
		return getName();
	}
}
