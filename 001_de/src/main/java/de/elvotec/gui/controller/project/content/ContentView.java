package de.elvotec.gui.controller.project.content;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.gui.component.UIComponent;

import java.util.Date;

/**
 * A single content shown as an entry of the directory list.
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public interface ContentView extends UIComponent {

	/**
	 * Status values returned by getContentStatus; the draft and final pair is a separate value,
	 * not a combination checked bit by bit.
	 */
	int CONTENTSTATUS_DRAFT = 1;
	int CONTENTSTATUS_FINAL = 2;
	int CONTENTSTATUS_DRAFTANDFINAL = 3;
	
	/**
	 * @return Name of the content
	 */
	String getName();
	
	/**
	 * @return Path of the content
	 */
	String getPath();
	
	/**
	 * @return Description of the content
	 */
	String getDescription();
	
	/**
	 * @return Last change time of the content
	 */
	Date getLastChangeTime();
	
	
	/**
	 * Returns one of the CONTENTSTATUS constants.
	 */
	int getContentStatus();
		
	/**
	 * @return Content type 
	 */
	short getContentType();
	
	/**
	 * @return True if the group was checked.
	 */
	boolean getChecked();
}
