/*
 * Holds one configuration parameter: its key, display name, category, allowed values with a
 * default, flags, help key and the field used to edit it. initFromXML fills it from a parameter
 * element, and getXML writes the same shape back with the default nested inside the values
 * element. Most getters replace a null field with a default and keep it. The preview fields hold a
 * separate snapshot of the values and the active state.
 */
package de.elvotec.config;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.locale.SysProp;
import de.elvotec.idea.log.Console;
import de.elvotec.mlsupport.dom.support.XmlHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@RevisionInfo(revision = "$Revision: 1.24 $", name = "$Name: 11.0.0.329_201201102318 $")
public class ConfigurationParameter {
	private static final String DEFAULT_TYPE = "text";

	private static final String DEFAULT_CATEGORY = "System";

	protected boolean active;

	protected boolean restartrequired;

	protected boolean readonly;

	protected String type;

	protected String key;

	protected String name;

	protected String category;

	protected String[] values;

	protected String defaultvalue;

	protected String description;

	protected String helpkey;

	protected ConfigurationParameterField field;

	private String[] previewValues;

	private boolean previewActive;

	private boolean isNewParameter;


	/**
	 * A new parameter is inactive, needs a restart and is editable. It has type text, key UNKNOWN
	 * and category System, and its values stay null until they are set.
	 */
	public ConfigurationParameter() {
		this.active = false;
		this.restartrequired = true;
		this.readonly = false;
		this.type = DEFAULT_TYPE;
		this.key = "UNKNOWN";
		this.category = DEFAULT_CATEGORY;
		this.name = "";
		this.values = null;
		this.defaultvalue = "";
		this.description = "";
		this.helpkey = "";
		this.field = new ConfigurationParameterField();
	}

	/**
	 * The values array and the field's options array are shared with toCopy, not cloned. The
	 * preview state and the new-parameter flag are not copied, so they start as null and false.
	 */
	public ConfigurationParameter(final ConfigurationParameter toCopy) {
		this.active = toCopy.active;
		this.restartrequired = toCopy.restartrequired;
		this.readonly = toCopy.readonly;
		this.type = toCopy.type;
		this.key = toCopy.key;
		this.category = toCopy.category;
		this.name = toCopy.name;
		this.values = toCopy.values;
		this.defaultvalue = toCopy.defaultvalue;
		this.description = toCopy.description;
		this.helpkey = toCopy.helpkey;
		this.field = new ConfigurationParameterField(toCopy.field);
	}

	public boolean isActive() {
		return active;
	}
	
	public void setActive(final boolean active) {
		this.active = active;
	}
	
	public boolean isReadonly() {
		return readonly;
	}
	
	public void setReadonly(final boolean readonly) {
		this.readonly = readonly;
	}
	
	public String getDefaultvalue() {
		// The empty-string fallback is stored, so after the first call getXML writes "" instead of
		// null.
		if (defaultvalue == null) {
			defaultvalue = "";
		}

		return defaultvalue;
	}
	
	public void setDefaultvalue(final String defaultvalue) {
		this.defaultvalue = defaultvalue;
	}
	
	public String getDescription() {
		if (description == null) {
			description = "";
		}

		return description;
	}
	
	public void setDescription(final String description) {
		this.description = description;
	}
	
	public ConfigurationParameterField getField() {
		return field;
	}
	
	public void setField(final ConfigurationParameterField field) {
		this.field = field;
	}
	
	public String getHelpkey() {
		if (helpkey == null) {
			helpkey = "";
		}

		return helpkey;
	}
	
	public void setHelpkey(final String helpkey) {
		this.helpkey = helpkey;
	}
	
	public String getKey() {
		if (key == null) {
			key = "";
		}
		return key;
	}
	
	public void setKey(final String key) {
		this.key = key;
	}

	public String getName() {
		// An empty name falls back to the key and is stored, so it stays fixed if setKey later
		// changes the key. With name "" and key mail.host, the result is mail.host from then on.
		if (name == null || name.length() == 0) {
			if (key != null) {
				name = key;
			} else {
				name = "";
			}
		}

		return name;
	}
	
	public void setName(final String name) {
		this.name = name;
	}
	
	public boolean isRestartrequired() {
		return restartrequired;
	}
	
	public void setRestartrequired(final boolean restartrequired) {
		this.restartrequired = restartrequired;
	}
	
	public String getType() {
		if (type == null) {
			type = DEFAULT_TYPE;
		}

		return type;
	}
	
	public void setType(final String type) {
		this.type = type;
	}
	
	public String[] getValues() {
		return values;
	}

	public String getValuesStr(String separator) {
		if (values == null) {
			return "";
		}

		StringBuilder valueoutput = new StringBuilder();

		for (int i = 0; i < values.length; i++) {
			String value = values[i];
			// A separator is added only once the output is non-empty, so leading empty values add
			// none: {"", "a", "b"} with "," gives "a,b".
			if (valueoutput.length() != 0) {
				valueoutput.append(separator);
			}

			valueoutput.append(value);
		}

		return valueoutput.toString();
	}

	public void setValues(String[] values) {
		this.values = values;
	}

	public void initFromXML(Element parameter) {
		try {
			// Attributes are applied only when present, so a missing one keeps the current value.
			// Boolean.valueOf yields true only for "true" in any letter case, so any other text
			// means false.
			if (parameter.hasAttribute("type")) {
				setType(parameter.getAttribute("type"));
			}

			if (parameter.hasAttribute("active")) {
				setActive(Boolean.valueOf(parameter.getAttribute("active")));
			}

			if (parameter.hasAttribute("restartrequired")) {
				setRestartrequired(Boolean.valueOf(parameter
						.getAttribute("restartrequired")));
			}

			if (parameter.hasAttribute("readonly")) {
				setReadonly(Boolean
						.valueOf(parameter.getAttribute("readonly")));
			}

			NodeList nodes = parameter.getChildNodes();
			int nodecount = nodes.getLength();

			// Children are matched by node name, so text nodes fall through every branch and the
			// order of the elements does not matter.
			for (int i = 0; i < nodecount; i++) {
				Node current = nodes.item(i);

				String currentnodename = current.getNodeName();
				String currenttextnodevalue = XmlHelper
						.getValueAsString(current);

				if ("name".equals(currentnodename)) {
					setName(currenttextnodevalue);
				} else if ("category".equals(currentnodename)) {
					setCategory(currenttextnodevalue);
				} else if ("key".equals(currentnodename)) {
					setKey(currenttextnodevalue);
				} else if ("description".equals(currentnodename)) {
					setDescription(currenttextnodevalue);
				} else if ("helpkey".equals(currentnodename)) {
					setHelpkey(currenttextnodevalue);
				} else if ("values".equals(currentnodename)) {
					// Retrieve all possible values supported by this parameter
					NodeList valuesnodes = current.getChildNodes();
					int valuesnodescount = valuesnodes.getLength();
					// The values array is replaced even when no value element is found, which
					// leaves an empty array instead of null. A default element inside values sets
					// the default value.
					List<String> valueList = new ArrayList<>(1);

					for (int j = 0; j < valuesnodescount; j++) {
						Node currentvaluenode = valuesnodes.item(j);

						String valuenodename = currentvaluenode.getNodeName();
						String valuenodetext = XmlHelper
								.getValueAsString(currentvaluenode);

						if ("value".equals(valuenodename)) {
							valueList.add(valuenodetext);
						} else if ("default".equals(valuenodename)) {
							setDefaultvalue(valuenodetext);
						}
					}

					setValues(valueList.toArray(new String[valueList.size()]));
				} else if ("field".equals(currentnodename)) {
					// A field element replaces the current field with a new one, so settings from
					// an earlier field are not merged.
					field = new ConfigurationParameterField();
					field.initFromXML((Element) current);
				}
			}
		} catch (Exception e) {
			// Any failure is printed to Console.ignore and swallowed, so the object keeps whatever
			// was set before the failing child.
			e.printStackTrace(Console.ignore);
		}
	}

	public Element getXML(final Document xml) {
		Element parameterel = xml.createElement("parameter");
		parameterel.setAttribute("type", type);
		parameterel.setAttribute("active", Boolean.toString(active));
		parameterel.setAttribute("readonly", Boolean.toString(readonly));
		parameterel
				.setAttribute("restartrequired", Boolean.toString(restartrequired));

		Element categoryel = xml.createElement("category");
		Element nameel = xml.createElement("name");
		Element valuesel = xml.createElement("values");
		Element descriptionel = xml.createElement("description");
		Element helpel = xml.createElement("helpkey");
		Element keyel = xml.createElement("key");
		// Fields are written raw, not through the getters, so null fields are not given defaults
		// here; null values write no value elements.
		Element fieldel = field.getXML(xml);

		helpel.appendChild(xml.createTextNode(helpkey));
		descriptionel.appendChild(xml.createTextNode(description));
		nameel.appendChild(xml.createTextNode(name));
		// The category goes through getCategory, so a null category is written as System, unlike
		// the raw fields.
		categoryel.appendChild(xml.createTextNode(getCategory()));

		Element defaultel = xml.createElement("default");
		defaultel.appendChild(xml.createTextNode(defaultvalue));

		for (int i = 0; values != null && i < values.length; i++) {
			Element valueel = xml.createElement("value");
			valueel.appendChild(xml.createTextNode(values[i]));

			valuesel.appendChild(valueel);
		}

		// The default is appended after the value elements, inside values, which is where
		// initFromXML looks for it.
		valuesel.appendChild(defaultel);

		keyel.appendChild(xml.createTextNode(key));

		// The children are written as category, name, key, values, description, field, helpkey;
		// initFromXML reads them in any order.
		parameterel.appendChild(categoryel);
		parameterel.appendChild(nameel);
		parameterel.appendChild(keyel);
		parameterel.appendChild(valuesel);
		parameterel.appendChild(descriptionel);
		parameterel.appendChild(fieldel);
		parameterel.appendChild(helpel);

		return parameterel;
	}

	public String getCategory() {
		if (category == null) {
			category = DEFAULT_CATEGORY;
		}

		return category;
	}

	public void setCategory(final String category) {
		this.category = category;
	}

	public String getCurrentActiveValue() {
		// Reads SysProp with the raw key field, not getKey, so it returns the value currently set
		// there, which may differ from this object's values.
		String value = SysProp.getProperty(key);

		return value;
	}

	/**
	 * Sets the preview parameter with data from this ConfigurationParameter
	 */
	public void setPreviewParameter() {
		// The snapshot shares the values array, so later changes to its elements also show in the
		// preview. It also marks the parameter as not new.
		this.previewValues = values;
		this.previewActive = active;
		this.isNewParameter = false;
	}

	/**
	 * Sets the preview parameter with data from the supplied
	 * ConfigurationParameter
	 * 
	 * @param cfg
	 *            The ConfigurationParameter for the preview parameter
	 */
	public void setPreviewParameter(final ConfigurationParameter cfg) {
		// Copies cfg's preview state, not its current values or its active flag.
		this.previewValues = cfg.getPreviewValues();
		this.previewActive = cfg.isPreviewActive();
		this.isNewParameter = cfg.isNewParameter();
	}

	public void setPreviewParameter(final String[] aValues,
			final boolean aActive) {
		// Unlike the other two overloads, this leaves the new-parameter flag unchanged.
		this.previewValues = aValues;
		this.previewActive = aActive;
	}

	public String[] getPreviewValues() {
		return previewValues;
	}
	

	
	public boolean isPreviewActive() {
		return previewActive;
	}
	
	public boolean isNewParameter() {
		return isNewParameter;
	}
	
	public void setNewParameter(boolean newParameter) {
		isNewParameter = newParameter;
	}
	
	@Override
	public String toString() {
		// Values are shown as a list, or as null when they are unset.
		return "ConfigurationParameter{" + "active=" + active + ", key="
				+ key + ", values=" + (values == null ? null : Arrays.asList(values)) + '}';
	}
}
