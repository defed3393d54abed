package de.elvotec.gui.controller.project.content;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.gui.component.UIComponent;

import java.util.Date;

/**
 * A content group shown as an entry of the directory list, as opposed to a node of the group tree.
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public interface ContentGroupView extends UIComponent {
	/**
	 * @return Name of the content group
	 */
	String getName();
	
	/**
	 * @return Path of the content group
	 */
	String getPath();
	
	/**
	 * @return Description of the content group
	 */
	String getDescription();
	
	/**
	 * @return Last change time of the content group
	 */
	Date getLastChangeTime();
	
	/**
	 * @return True if the group was checked.
	 */
	boolean getChecked();
}
