/*
 * Declares a content attribute under the fixed class name "__ContentAttribute__", which getName
 * and getEventObjectName also return. It replaces the base parameter set with five entries of its
 * own.
 */
package de.elvotec.idea.bb.declaration.objectclass;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.declaration.DeclarationConstants;
import de.elvotec.idea.bb.event.api.EventParameter;

import java.util.ArrayList;
import java.util.List;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ContentAttributeDeclObj extends AttributeDeclObj {

	public ContentAttributeDeclObj() {
		super();
	}

	public ContentAttributeDeclObj(String path, String[] currentValue, String[] newValue, String argValue) {
		super("__ContentAttribute__", path, currentValue, newValue, argValue);
	}

	public String getName() {
		return "__ContentAttribute__";
	}

	@Override
	public String getEventObjectName() {
		return getName();
	}

	/**
	 * Builds its list from scratch rather than from getStandardParameterTypesList. Values,
	 * MultivalueSize, MultivalueMode and Readonly are left out, and Encrypted and SendTask are
	 * added, giving the order Type, Default, Multivalue, Encrypted, SendTask.
	 */
	protected EventParameter[] initStandardParameterTypes() {
		List<EventParameter> paramList = new ArrayList<EventParameter>();

		// Datatype
		EventParameter param = new EventParameter("DeclarationStandardParam-Type", 4, "", Integer.toString(2));
		param.setSelectValues(DeclarationConstants.SELECT_VALUES);
		paramList.add(param);

		// Argument list
		param = new EventParameter("DeclarationStandardParam-Default", 7, null, "standard_parameters_name");
		paramList.add(param);



		// Multivalue
		param = new EventParameter("DeclarationStandardParam-Multivalue", false, false);
		paramList.add(param);

		param = new EventParameter("DeclarationStandardParam-Encrypted", false, false);
		paramList.add(param);

		param = new EventParameter("DeclarationStandardParam-SendTask", false, false);
		paramList.add(param);

		return paramList.toArray(new EventParameter[paramList.size()]);
	}
}
