package de.elvotec.idea.bb.event.api;

import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.bb.event.SingleItemSelectionData;

import java.io.Serializable;

/**
 * A parameter of an event action or a declaration: name, type, value, default value and, for
 * select parameters, the selectable values as pairs of stored value and label key.
 */
public class EventParameter implements Serializable {

	/**
	 * Instances are Serializable; changing this value makes earlier serialized forms unreadable.
	 */
	private static final long serialVersionUID = 1L;

	/** a text parameter */
	public static final int TYPE_STRING = 1;

	/** a number parameter */
	public static final int TYPE_INT = 2;

	/** a boolean parameter */
	public static final int TYPE_BOOLEAN = 3;

	/** a parameter with a list of selectable values */
	public static final int TYPE_SELECT = 4;

	private String name;
	private int type;
	private String value;
	private String defaultValue;
	private String[][] selectValues;
	private SingleItemSelectionData selectionData;
	private String selectListId;
	private String selectListLabel;
	private String textfieldSelectId;
	private String textfieldSelectLabel;
	private String attrNameForProject;

	public EventParameter() {
		// Name, value and default stay null; getValue then returns "".
		this(null, TYPE_STRING, null, null);
	}

	public EventParameter(String name, String value, String defaultValue) {
		this(name, TYPE_STRING, value, defaultValue);
	}

	public EventParameter(String name, boolean value, boolean defaultValue) {
		this(name, TYPE_BOOLEAN, Boolean.toString(value), Boolean.toString(defaultValue));
	}

	public EventParameter(String name, int value, int defaultValue) {
		this(name, TYPE_INT, Integer.toString(value), Integer.toString(defaultValue));
	}

	/**
	 * A parameter whose value is chosen in a selection list dialog (the selected item is the
	 * value).
	 */
	public EventParameter(String name, SingleItemSelectionData selectionData) {
		// The empty value makes getValue fall back to the default, here null, so it returns ""
		// until a value is set.
		this(name, TYPE_STRING, "", null);
		this.selectionData = selectionData;
	}

	public EventParameter(String name, int type, String value, String defaultValue) {
		this.name = name;
		this.type = type;
		this.value = value;
		this.defaultValue = defaultValue;
	}

	/**
	 * Takes over name, type, default value and select values of the given parameter (the value
	 * too).
	 */
	public void copyFrom(EventParameter other) {
		// The select values array and the selection data are shared with the other parameter, not
		// copied.
		this.name = other.name;
		this.type = other.type;
		this.value = other.value;
		this.defaultValue = other.defaultValue;
		this.selectValues = other.selectValues;
		this.selectionData = other.selectionData;
		this.selectListId = other.selectListId;
		this.selectListLabel = other.selectListLabel;
		this.textfieldSelectId = other.textfieldSelectId;
		this.textfieldSelectLabel = other.textfieldSelectLabel;
		this.attrNameForProject = other.attrNameForProject;
	}

	public String getName() {
		return name;
	}

	public int getType() {
		return type;
	}

	/**
	 * @return the value, the default value when no value is set, never null
	 */
	public String getValue() {
		// An empty value counts as unset: with value "" and default "5" the result is "5", so ""
		// cannot override a non-empty default.
		if (value != null && value.length() > 0) {
			return value;
		}
		return defaultValue == null ? "" : defaultValue;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public boolean getValueAsBoolean() {
		// Only "true" in any letter case, after trimming, gives true; every other value, ""
		// included, gives false.
		return Boolean.parseBoolean(getValue().trim());
	}

	/**
	 * @return the value as number, 0 if it is none
	 */
	public int getValueAsInt() {
		try {
			// " 12 " gives 12; "abc" or a value outside the int range such as "3000000000" gives
			// 0.
			return Integer.parseInt(getValue().trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public String[][] getSelectValues() {
		return selectValues;
	}

	public void setSelectValues(String[][] selectValues) {
		this.selectValues = selectValues;
	}

	/**
	 * @return the selection list dialog of the value, null if the value is not selected in a list
	 */
	public SingleItemSelectionData getSelectionData() {
		return selectionData;
	}

	/**
	 * Shows a button next to the value that selects it from a list.
	 *
	 * @param listId the id of the list (e.g. "imethodreg" for the registered methods)
	 * @param label the label of the button
	 */
	public void setSelectFromListButton(String listId, String label) {
		this.selectListId = listId;
		this.selectListLabel = label;
	}

	public String getSelectListId() {
		return selectListId;
	}

	public String getSelectListLabel() {
		return selectListLabel;
	}

	/**
	 * Shows a select button next to the text field of the value.
	 *
	 * @param selectId what is selected (e.g. "script")
	 * @param label the label of the button, null for the standard label
	 */
	public void setSelectButtonForTextfield(String selectId, String label) {
		this.textfieldSelectId = selectId;
		this.textfieldSelectLabel = label;
	}

	public String getTextfieldSelectId() {
		return textfieldSelectId;
	}

	public String getTextfieldSelectLabel() {
		return textfieldSelectLabel;
	}

	/**
	 * Shows a button next to the text field of the value that selects user groups (see
	 * {@link #setSelectButtonForTextfield}).
	 */
	public void setSelectUserGroupsButton() {
		setSelectButtonForTextfield("usergroups", null);
	}

	/**
	 * @param attrNameForProject the name of the parameter that holds the project the value is
	 *        selected in
	 */
	public void setAttrNameForProject(String attrNameForProject) {
		this.attrNameForProject = attrNameForProject;
	}

	public String getAttrNameForProject() {
		return attrNameForProject;
	}

	/**
	 * @return the stored form of the parameter: an attribute with its name and value
	 */
	public Attribute parameterToAttribute() {
		// Stores the effective value, which is the default when no value is set.
		return BAO.Attribute().newAttribute(name, getValue());
	}

	@Override
	public String toString() {
		// Shows the effective value, so a parameter without a value prints its default.
		return name + "=" + getValue();
	}
}
