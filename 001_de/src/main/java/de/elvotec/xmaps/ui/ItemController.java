/*
 * Base class for form-field controllers that keep a field's settings in a shared UiProperty and
 * convert them to and from a stored Attribute tree. A subclass constructor passes its control type
 * to init, which sets a default tab and display type; setters or updateUiProperty then adjust the
 * settings. getDefinitionAttribute writes a 'definition' child from the cached FieldsData, plus an
 * optional 'controller' child through the hooks validControlParameter and setControlParameter.
 * initFromAttribute reads both back, feeding the definition tokens through initParameter.
 * validItem is the per-field check that subclasses replace; here it yields no message.
 */
package de.elvotec.xmaps.ui;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.StringUtils;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.bb.weblet.support.FieldsData;
import de.elvotec.idea.message.Message;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.i18n.CisResourceBundle;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public abstract class ItemController implements GenericConstants {

	/**
	 * Holds every setting of the field; subclasses read and write it directly, and getFieldsData
	 * takes a snapshot of it.
	 */
	protected UiProperty uiProperty;
	protected String id;
	/**
	 * Built lazily by getFieldsData and then reused.
	 */
	protected FieldsData fieldsData;

	public ItemController(String id, String controlType) {
		init(id, controlType);
	}

	/**
	 * Copies only the non-null name, display type, default value, label and tab from the given
	 * object. Flags and integer bounds are left to subclasses that override this. The parameter
	 * hides the field of the same name.
	 */
	public void updateUiProperty(UiProperty uiProperty) {
		if (uiProperty.name != null) {
			setName(uiProperty.name);
		}

		if (uiProperty.displayType != null) {
			setDisplayType(uiProperty.displayType);
		}

		if (uiProperty.defaultValue != null) {
			setDefaultValue(uiProperty.defaultValue);
		}

		if (uiProperty.label != null) {
			setLabel(uiProperty.label);
		}

		if (uiProperty.tabulator != null) {
			setTabulator(uiProperty.tabulator);
		}
	}

	/**
	 * Because this method is final, the constructor's call cannot dispatch to a subclass override.
	 */
	protected final void init(String id, String controlType) {
		this.id = id;
		uiProperty = new UiProperty();
		uiProperty.control_type = controlType;
		uiProperty.tabulator = "generic-tab-general";
		uiProperty.displayType = "display-ever";
	}

	/********************************************************************************************************************
	 ** Public Interface
	 */
	public void setName(String name) {
		uiProperty.name = name;
	}

	public void setDisplayType(String displayType) {
		uiProperty.displayType = displayType;
	}

	public void setDefaultValue(String defaultValue) {
		uiProperty.defaultValue = defaultValue;
	}

	public void setLabel(String label) {
		uiProperty.label = label;
	}

	public void setTabulator(String tabulator) {
		uiProperty.tabulator = tabulator;
	}

	public String getId() {
		return id;
	}

	public String getControlType() {
		return uiProperty.control_type;
	}

	public String[][] getOptionList() {
		return uiProperty.getOptionListIntern();
	}

	/********************************************************************************************************************
	 ** Public Helper
	 */
	public void setId(String id) {
		this.id = id;
	}

	public void setReadOnly() {
		// Read-only and required exclude each other: this clears required and setRequiredValue
		// clears readOnly, so whichever runs last wins.
		uiProperty.readOnly = true;
		uiProperty.displayType = "display-readonly";
		uiProperty.required = false;
	}

	public void setRequiredValue() {
		uiProperty.required = true;
		uiProperty.readOnly = false;
		uiProperty.displayType = "display-ever";
	}

	public FieldsData getFieldsData() {
		// Created from the settings at the first call only; setter calls made afterwards change
		// neither the cached object nor the definition written from it.
		if (fieldsData == null) {
			fieldsData = new FieldsData(id, uiProperty.name, uiProperty.control_type, uiProperty.displayType,
					uiProperty.defaultValue, uiProperty.label, uiProperty.tabulator);
		}
		return fieldsData;
	}

	public Attribute getDefinitionAttribute(String attrName) {
		Attribute attr = BAO.Attribute().newAttribute(attrName, uiProperty.control_type);
		Attribute defAttr = BAO.Attribute().forceAttributePath(attr, "definition");
		defAttr.setValue(getFieldsData().toString());

		// Here the hook pair writes nothing because setControlParameter is empty; subclasses
		// override both to add a 'controller' child.
		if (validControlParameter()) {
			setControlParameter(attr);
		}
		return attr;
	}

	public void initFromAttribute(Attribute attr) {
		String definitionRow = BAO.Attribute().getChildValueNoEx(attr, "definition");
		if (definitionRow != null) {
			int idx = 0;
			// Empty fields are kept, so every token stays at its own position.
			for (String val : definitionRow.split(",", -1)) {
				// Only the literal token null becomes null, and an empty token stays an empty
				// string. For example, f1,,cis-text sets the id to f1 and the name to an empty
				// string.
				if ("null".equals(val)) {
					val = null;
				}
				initParameter(idx, val);
				idx++;
			}
		}

		Attribute controlAttr = BAO.Attribute().getChildByNameNoEx(attr, "controller");
		if (controlAttr != null) {
			String value = BAO.Attribute().getChildValueNoEx(controlAttr, "required_value");
			if (value != null) {
				// Each controller setting is applied only when present, so absent ones keep their
				// current values.
				uiProperty.required = BasicStringTool.isPositive(value);
			}
			value = BAO.Attribute().getChildValueNoEx(controlAttr, "int_max");
			if (value != null) {
				uiProperty.maxInt = BasicStringTool.toInt(value);
			}
			value = BAO.Attribute().getChildValueNoEx(controlAttr, "int_min");
			if (value != null) {
				uiProperty.minInt = BasicStringTool.toInt(value);
			}
		}
	}

	protected void initParameter(int idx, String value) {
		// Index 2 and indexes past 6 have no case. Those tokens change nothing, so the control
		// type stays as the constructor set it.
		switch (idx) {
			case 0:
				this.id = value;
				break;
			case 1:
				uiProperty.name = value;
				break;
			case 3:
				uiProperty.displayType = value;
				break;
			case 4:
				// Cleared first so that a null token removes any earlier default; otherwise the
				// token is hex-decoded with StringUtils.
				uiProperty.defaultValue = null;
				if (value != null) {
					uiProperty.defaultValue = StringUtils.decodeFromHexHex(value);
				}
				break;
			case 5:
				uiProperty.label = value;
				break;
			case 6:
				uiProperty.tabulator = value;
				break;
		}
	}

	public Message validItem(Attribute attr, CisResourceBundle rsrc) {
		// A null result means no error; subclasses that check input override this.
		Message result = null;


		return result;
	}

	protected void setControlParameter(Attribute attr) {
	}

	protected boolean validControlParameter() {
		return true;
	}

}
