package de.elvotec.gui.controller.project.content;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.gui.component.UIComponentBase;

/**
 * Holds the values entered for a new content: type, name, description and the path of the target
 * group.
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class NewContentSpec extends UIComponentBase {

	private static final long serialVersionUID = -4312264435737840028L;
	
	
	
	/**
	 * Starts as 0 until setType is called; all other fields start as null.
	 */
	private short type;
	private String name;
	private String description;
	/**
	 * Path of the group that will hold the new content, stored as given without a check.
	 */
	private String groupPath;
	
	

	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @param description the description to set
	 */
	public void setDescription(String description) {
		this.description = description;
	}	
	
	/**
	 * @return the groupPath
	 */
	public String getGroupPath() {
		return groupPath;
	}
	
	/**
	 * @param groupPath the groupPath to set
	 */
	public void setGroupPath(String groupPath) {
		this.groupPath = groupPath;
	}
	
	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the type
	 */
	public short getType() {
		return type;
	}

	/**
	 * @param type the type to set
	 */
	public void setType(short type) {
		this.type = type;
	}
}
