package de.elvotec.dbaccess.idea.staging;

import de.elvotec.dbaccess.helper.DAO;
import de.elvotec.mlsupport.dom.support.XmlViewable;

/**
 * One part of an import/export report.
 */
public interface ImexInfoReportPart extends DAO, XmlViewable
{
	/**
	 * When made by ImexInfoBao, the text holds at most PART_SIZE characters.
	 */
	String getText();

	void setText(String value);
}
