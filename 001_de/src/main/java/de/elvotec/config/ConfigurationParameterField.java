package de.elvotec.config;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.mlsupport.dom.support.XmlHelper;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Configuration parameters have a related field, which is represented in the
 * adminstration console. To allow custom fields, this class handles and stores
 * all these field data
 */
@RevisionInfo(revision = "$Revision: 1.8 $", name = "$Name: 11.0.0.329_201201102318 $")
public class ConfigurationParameterField {

	private static final String DEFAULT_FIELD_TYPE = "text";

	protected String type;

	protected String[] options;

	public ConfigurationParameterField() {
		this.type = DEFAULT_FIELD_TYPE;
		this.options = null;
	}

	/**
	 * The options array is shared with the source, not copied.
	 */
	public ConfigurationParameterField(final ConfigurationParameterField toCopy) {
		this.type = toCopy.type;
		this.options = toCopy.options;
	}

	public void initFromXML(final Element field) {
		if (field.hasAttribute("type")) {
			setType(field.getAttribute("type"));
		}

		// getElementsByTagName searches all descendants, so nested options and option elements are
		// collected too, and options from several options elements are joined into one list.
		NodeList optionslist = field.getElementsByTagName("options");
		int optionscount = optionslist.getLength();
		List<String> list = new ArrayList<String>();

		for (int i = 0; i < optionscount; i++) {
			Element optionsel = (Element) optionslist.item(i);
			NodeList optionels = optionsel.getElementsByTagName("option");
			int optionelscount = optionels.getLength();
			for (int j = 0; j < optionelscount; j++) {
				final Node option = optionels.item(j);
				list.add(XmlHelper.getValueAsString(option));
			}
		}

		// After parsing, options is always non-null, possibly empty, even for a text field.
		setOptions(list.toArray(new String[list.size()]));
	}

	public String[] getOptions() {
		return options;
	}

	/**
	 * Returns all options of the field as a single String object
	 * 
	 * @param separator
	 *            The separator placed between the options
	 * @return All field options as single String, joined by the separator
	 */
	public String getOptionsStr(String separator) {
		if (options == null) {
			return "";
		}

		StringBuilder optionstr = new StringBuilder();

		for (int i = 0; i < options.length; i++) {
			String option = options[i];

			if (optionstr.length() > 0) {
				optionstr.append(separator);
			}

			optionstr.append(option);
		}

		return optionstr.toString();
	}

	/**
	 * Sets the options for the field. This only matters, if the type of the
	 * field is set to "optionslist". If its set to something else, another
	 * field is generated (see getXML() of this class)
	 * 
	 * @param options
	 *            The options for the field
	 */
	public void setOptions(final String[] options) {
		this.options = options;
	}

	/**
	 * Get the field type
	 * 
	 * @return The field type
	 */
	public String getType() {
		if (type == null) {
			type = DEFAULT_FIELD_TYPE;
		}

		return type;
	}

	/**
	 * Set the field type
	 * 
	 * @param type
	 *            Type of the field
	 */
	public void setType(final String type) {
		// Only "text" and "optionslist" are accepted; any other value is ignored and the previous
		// type is kept.
		if ("text".equals(type) || "optionslist".equals(type)) {
			this.type = type;
		}
	}

	/**
	 * Get the field data as xml element
	 * 
	 * @param xml
	 *            Document object used to create new xml elements
	 * @return The field data as xml element
	 */
	public Element getXML(final Document xml) {
		Element fieldel = xml.createElement("field");

		fieldel.setAttribute("type", type);

		// Options are only written for an options list; if options is null here, the loop throws.
		if ("optionslist".equals(type)) {
			Element optionsel = xml.createElement("options");

			for (int i = 0; i < options.length; i++) {
				Element optionel = xml.createElement("option");
				optionel.appendChild(xml.createTextNode(options[i]));

				optionsel.appendChild(optionel);
			}

			fieldel.appendChild(optionsel);
		}

		return fieldel;
	}

}
