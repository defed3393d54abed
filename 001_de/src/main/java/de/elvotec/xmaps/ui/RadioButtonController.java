/*
 * Controller for option fields with control type cis-option that adds a checked value to the base
 * settings. The value is stored as 'controller/checked_value' beside the definition and restored
 * from there.
 */
package de.elvotec.xmaps.ui;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class RadioButtonController extends ItemController {

	/**
	 * Null means no checked value is stored.
	 */
	private String checkedValue;

	public RadioButtonController(String id) {
		super(id, "cis-option");
	}

	public void setCheckedValue(String checkedValue) {
		this.checkedValue = checkedValue;
	}

	public String getCheckedValue() {
		return checkedValue;
	}

	/********************************************************************************************************************
	 ** Public Helper
	 */
	public Attribute getDefinitionAttribute(String attrName) {
		// Replaces the base method rather than extending it, so validControlParameter and
		// setControlParameter are never consulted. Only the checked value goes under 'controller'.
		Attribute attr = BAO.Attribute().newAttribute(attrName, uiProperty.control_type);
		Attribute defAttr = BAO.Attribute().forceAttributePath(attr, "definition");
		defAttr.setValue(getFieldsData().toString());

		if (checkedValue != null) {
			Attribute controlAttr = BAO.Attribute().forceAttributePath(attr, "controller");
			Attribute child = BAO.Attribute().forceAttributePath(controlAttr, "checked_value");
			child.setValue(String.valueOf(checkedValue));
		}
		return attr;
	}

	/********************************************************************************************************************
	 ** Public Helper
	 */
	public void initFromAttribute(Attribute attr) {
		super.initFromAttribute(attr);
		String definitionRow = BAO.Attribute().getChildValueNoEx(attr, "definition");
		// The checked value is read only when a definition row exists. Otherwise, or when the
		// child is missing, the previous value is kept.
		if (definitionRow != null) {
			Attribute controlAttr = BAO.Attribute().getChildByNameNoEx(attr, "controller");
			if (controlAttr != null) {
				String value = BAO.Attribute().getChildValueNoEx(controlAttr, "checked_value");
				if (value != null) {
					checkedValue = value;
				}
			}
		}
	}

}
