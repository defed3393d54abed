package de.elvotec.config;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.util.DOMHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Manages the categories used in the ConfigurationManagement
 */
@RevisionInfo(revision = "$Revision: 1.14 $", name = "$Name: 11.0.0.329_201201102318 $")
public class ConfigurationCategory implements Serializable {

	private static final long serialVersionUID = -2924960219214751523L;

	protected static final String CATEGORY_ELEMENT = "category";

	protected static final String DESCRIPTION_ELEMENT = "description";

	protected static final String NAME_ATTRIBUTE = "name";

	protected static final String HELPKEY_ATTRIBUTE = "helpkey";

	private String name;

	private ConfigurationCategory parent;

	private List<ConfigurationCategory> childs = new ArrayList<ConfigurationCategory>();

	private String helpkey;

	private String description;

	/**
	 * Default constructor
	 */
	public ConfigurationCategory() {
		this("Neue Kategorie");
	}

	/**
	 * Constructor
	 * 
	 * @param categoryname
	 *            Name of the new category
	 */
	public ConfigurationCategory(final String categoryname) {
		this.name = categoryname.trim();
		this.parent = null;
		this.helpkey = "";
	}

	/**
	 * Add a child category to this category
	 * 
	 * @param category
	 *            The child category to add
	 */
	public void addChild(final ConfigurationCategory category) {
		this.childs.add(category);
	}

	/**
	 * Remove a child category from this category
	 * 
	 * @param category
	 *            The child category to remove
	 */
	public void removeChild(final ConfigurationCategory category) {
		this.childs.remove(category);
	}

	/**
	 * Get all existing childs for this category
	 * 
	 * @return List&lt;ConfigurationCategory&gt; containing the childs
	 */
	public List<ConfigurationCategory> getChilds() {
		// Sorting happens on every call and reorders the backing list in place, so callers get the
		// live list, not a copy; changes to it change this category's children.
		Collections.sort(this.childs, new ConfigurationCategoryComparator());
		return childs;
	}

	/**
	 * Check, if child categories are available
	 * 
	 * @return True or false depending on the result
	 */
	public boolean hasChilds() {
		boolean result = false;

		if (this.childs != null && !this.childs.isEmpty()) {
			result = true;
		}

		return result;
	}

	/**
	 * Get the name of this category
	 * 
	 * @return The category name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Set the name of this category
	 * 
	 * @param name
	 *            Name of the category
	 */
	public void setName(final String name) {
		this.name = name;
	}

	/**
	 * Returns the hierarchical name of a category
	 * 
	 * @return The hierarchical name
	 */
	public String toString() {
		StringBuilder displayname = new StringBuilder();

		// A category without a parent (the root) yields an empty string, and the root's name is
		// never part of a child's path, so a child of the root shows only its own name and a
		// grandchild shows "a.b".
		if (parent != null) {
			if (parent.getParent() != null) {
				displayname.append(parent.toString());
				displayname.append('.');
			}

			displayname.append(this.name);
		}

		return displayname.toString();
	}

	/**
	 * Get the parent category of this category
	 * 
	 * @return The parent configuration category
	 */
	public ConfigurationCategory getParent() {
		return parent;
	}

	/**
	 * Set the parent category of this category
	 * 
	 * @param parent
	 *            The parent category
	 */
	public void setParent(ConfigurationCategory parent) {
		this.parent = parent;
	}

	public void init(Element categoryel) {
		// Null input or an element not named "category" leaves this object unchanged; the local
		// name is compared, so the element must be namespace-aware or getLocalName may not match.
		if (categoryel == null || !CATEGORY_ELEMENT.equals(categoryel.getLocalName())) {
			return;
		}

		// getAttribute returns an empty string for a missing attribute, so name and helpkey become
		// empty rather than keeping their previous values; unlike the constructor, the name is not
		// trimmed here.
		String categoryName = categoryel.getAttribute(NAME_ATTRIBUTE);
		String categoryHelpkey = categoryel.getAttribute(HELPKEY_ATTRIBUTE);

		setName(categoryName);
		setHelpkey(categoryHelpkey);

		Element descriptionElement = DOMHelper.getChildElementByName(categoryel, DESCRIPTION_ELEMENT);

		if (descriptionElement != null) {
			setDescription(DOMHelper.getTextValuesFromElement(descriptionElement, true));
		}

		// Only direct child elements named "category" become children; deeper levels are built by
		// the recursive init call, and other nodes such as text and comments are skipped.
		NodeList categoryChilds = categoryel.getChildNodes();

		if (categoryChilds != null) {
			int childcount = categoryChilds.getLength();

			for (int i = 0; i < childcount; i++) {
				Object current = categoryChilds.item(i);
				if (current instanceof Element) {
					Element child = (Element) current;
					String localname = child.getLocalName();
					if (CATEGORY_ELEMENT.equals(localname)) {
						// The child starts with the default name, which init overwrites; its
						// parent is set after init, so during its own init the child's toString
						// would still see no parent.
						ConfigurationCategory childcat = new ConfigurationCategory();
						childcat.init(child);
						childcat.setParent(this);
						// Children are appended, so calling init twice on the same object
						// duplicates the child list.
						addChild(childcat);
					}
				}
			}
		}
	}

	/**
	 * Get the helpkey of this category
	 * 
	 * @return The helpkey
	 */
	public String getHelpkey() {
		return helpkey;
	}

	/**
	 * Set the helpkey of this category
	 * 
	 * @param helpkey
	 *            The helpkey to set
	 */
	public void setHelpkey(final String helpkey) {
		this.helpkey = helpkey;
	}

	/**
	 * Get the configuration as XML element
	 * 
	 * @param xml
	 *            Document object needed for creating new xml elements
	 * @return The category as xml element
	 */
	public Element getXML(final Document xml) {
		Element categoryel = xml.createElement(CATEGORY_ELEMENT);
		categoryel.setAttribute(NAME_ATTRIBUTE, name);
		categoryel.setAttribute(HELPKEY_ATTRIBUTE, helpkey);

		// The description element is always written; if no description was set, createTextNode
		// receives null.
		Element descriptionel = xml.createElement(DESCRIPTION_ELEMENT);
		descriptionel.appendChild(xml.createTextNode(description));

		categoryel.appendChild(descriptionel);

		// Children are written in the current list order, which is only name-sorted if getChilds
		// was called before.
		for (int i = 0; i < childs.size(); i++) {
			ConfigurationCategory childcat = childs.get(i);
			Element childel = childcat.getXML(xml);
			categoryel.appendChild(childel);
		}

		return categoryel;
	}

	/**
	 * Get the description of the category
	 * 
	 * @return The category description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Set the description for the category
	 * 
	 * @param description
	 *            The category description
	 */
	public void setDescription(String description) {
		this.description = description;
	}
}
