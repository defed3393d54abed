/*
 * Controller for single-line text fields with control type cis-text that adds a value type, a
 * valid-value flag and optional integer bounds. The bounds use Integer.MIN_VALUE and
 * Integer.MAX_VALUE to mean no limit; a bound is written under 'controller' only when it lies
 * inside those values. validItem first checks for required input, then, for value type 1, parses
 * and range-checks an integer through checkInt.
 */
package de.elvotec.xmaps.ui;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.message.Message;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.i18n.CisResourceBundle;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class TextController extends ItemController implements GenericConstants {

	/**
	 * Values above 0 are written as 'value_type'; only 1 triggers the integer check in validItem.
	 */
	private int valueType = 0;
	/**
	 * Starts true, so a new controller writes valid_value=true and validControlParameter returns
	 * true until a stored false is read.
	 */
	private boolean isValidValue = true;

	public TextController(String id) {
		super(id, "cis-text");
	}

	public void updateUiProperty(UiProperty uiProperty) {
		super.updateUiProperty(uiProperty);

		// Read-only is applied before required, so when both flags are set the field ends up
		// required and editable, with display type display-ever.
		if (uiProperty.readOnly) {
			setReadOnly();
		}

		if (uiProperty.required) {
			setRequiredValue();
		}

		if (uiProperty.minInt > Integer.MIN_VALUE) {
			setMin(uiProperty.minInt);
		}

		if (uiProperty.maxInt < Integer.MAX_VALUE) {
			setMax(uiProperty.maxInt);
		}

	}

	/********************************************************************************************************************
	 ** Public Helper
	 */
	public void setValueType(int valueType) {
		this.valueType = valueType;
	}

	public int getValueType() {
		return valueType;
	}

	public void setValidValue() {
		// Also resets the display type, undoing the display-readonly that setReadOnly set, but it
		// does not clear readOnly.
		isValidValue = true;
		uiProperty.displayType = "display-ever";
	}

	public void setMin(int min) {
		uiProperty.minInt = min;
	}

	public void setMax(int max) {
		uiProperty.maxInt = max;
	}

	protected void setControlParameter(Attribute attr) {
		Attribute controlAttr = BAO.Attribute().forceAttributePath(attr, "controller");
		if (valueType > 0) {
			Attribute child = BAO.Attribute().forceAttributePath(controlAttr, "value_type");
			child.setValue(String.valueOf(valueType));
		}

		if (uiProperty.required) {
			Attribute child = BAO.Attribute().forceAttributePath(controlAttr, "required_value");
			child.setValue("true");
		}

		if (isValidValue) {
			Attribute child = BAO.Attribute().forceAttributePath(controlAttr, "valid_value");
			child.setValue("true");
		}

		if (uiProperty.maxInt < Integer.MAX_VALUE) {
			Attribute child = BAO.Attribute().forceAttributePath(controlAttr, "int_max");
			child.setValue(String.valueOf(uiProperty.maxInt));
		}

		if (uiProperty.minInt > Integer.MIN_VALUE) {
			Attribute child = BAO.Attribute().forceAttributePath(controlAttr, "int_min");
			child.setValue(String.valueOf(uiProperty.minInt));
		}

	}

	protected boolean validControlParameter() {
		// False only when every condition is at its default, that is, when setControlParameter
		// would write no flag, value type or bound.
		if (!uiProperty.readOnly && !uiProperty.required && !isValidValue && valueType <= 0 && uiProperty.maxInt >= Integer.MAX_VALUE && uiProperty.minInt <= Integer.MIN_VALUE) {
			return false;
		} else {
			return true;
		}
	}

	public Message validItem(Attribute attr, CisResourceBundle rsrc) {

		Message message = super.validItem(attr, rsrc);
		if (message == null) {
			if (!uiProperty.readOnly) {
				String value = BAO.Attribute().getChildValueNoEx(attr, id);

				if (uiProperty.required && BasicStringTool.isEmptyString(value)) {
					message = new Message(2, 0, "GUW0003F", rsrc.get("pmtEmptyValue"));
				}

				// value type 1 requires an integer value
				if (message == null && valueType == 1) {
					message = checkInt(value, rsrc);
				}
			}
		}
		return message;
	}

	private Message checkInt(String value, CisResourceBundle rsrc) {
		Message message = null;
		// A value that cannot be parsed yields the sentinel and the not-an-integer message. The
		// range checks run only after that check passes.
		int valInt = BasicStringTool.toInt(value, Integer.MIN_VALUE);
		if (valInt == Integer.MIN_VALUE) {
			message = new Message(2, 0, "GUW0003F", rsrc.get("pmtNotIntValue"));
		}

		// Bounds are inclusive. With maxInt 10, the input 10 passes and 12 gives pmtToBigInt; with
		// minInt 5, the input 3 gives pmtToSmallInt.
		if (message == null && uiProperty.maxInt < Integer.MAX_VALUE && valInt > uiProperty.maxInt) {
			message = new Message(2, 0, "GUW0003F", rsrc.get("pmtToBigInt"));
		}

		if (message == null && uiProperty.minInt > Integer.MIN_VALUE && valInt < uiProperty.minInt) {
			message = new Message(2, 0, "GUW0003F", rsrc.get("pmtToSmallInt"));
		}
		return message;
	}

	public void initFromAttribute(Attribute attr) {
		super.initFromAttribute(attr);
		Attribute controlAttr = BAO.Attribute().getChildByNameNoEx(attr, "controller");

		if (controlAttr != null) {
			String value = BAO.Attribute().getChildValueNoEx(controlAttr, "value_type");
			if (value != null) {
				// The base class reads the required flag and the bounds; this adds the value type
				// and the valid-value flag, each kept unchanged when its child is absent.
				valueType = BasicStringTool.toInt(value);
			}

			value = BAO.Attribute().getChildValueNoEx(controlAttr, "valid_value");
			if (value != null) {
				isValidValue = BasicStringTool.isPositive(value);
			}
		}

	}

}
