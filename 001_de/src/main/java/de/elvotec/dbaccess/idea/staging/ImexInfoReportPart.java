package de.elvotec.dbaccess.idea.staging;

import de.elvotec.dbaccess.helper.DAO;

/**
 * One part of an import/export report.
 */
public interface ImexInfoReportPart extends DAO
{
	String getText();

	void setText(String value);
}
