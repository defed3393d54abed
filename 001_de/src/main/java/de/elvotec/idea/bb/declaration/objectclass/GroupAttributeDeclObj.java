/*
 * Declares a group attribute under the fixed name "__GroupAttribute__", which getName and
 * getEventObjectName also return, with a reduced set of five standard parameters.
 */
package de.elvotec.idea.bb.declaration.objectclass;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.declaration.DeclarationConstants;
import de.elvotec.idea.bb.event.api.EventParameter;

import java.util.ArrayList;
import java.util.List;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class GroupAttributeDeclObj extends AttributeDeclObj {

	public GroupAttributeDeclObj() {
		super();
	}

	public GroupAttributeDeclObj(String path, String[] currentValue, String[] newValue, String argValue) {
		super("__GroupAttribute__", path, currentValue, newValue, argValue);
	}

	public String getName() {
		return "__GroupAttribute__";
	}

	@Override
	public String getEventObjectName() {
		return getName();
	}

	/**
	 * Built independently of the base list. It keeps Type, Default, Values and Multivalue, drops
	 * MultivalueSize, MultivalueMode and Readonly, and appends Encrypted, giving five entries in
	 * that order. Later changes to getStandardParameterTypesList therefore never reach this class.
	 */
	protected EventParameter[] initStandardParameterTypes() {
		List<EventParameter> paramList = new ArrayList<EventParameter>();

		// Datatype
		EventParameter param = new EventParameter("DeclarationStandardParam-Type", 4, "", Integer.toString(2));
		param.setSelectValues(DeclarationConstants.SELECT_VALUES);
		paramList.add(param);

		// DefaultValue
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

}
