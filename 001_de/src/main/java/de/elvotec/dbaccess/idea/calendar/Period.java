package de.elvotec.dbaccess.idea.calendar;

import de.elvotec.dbaccess.helper.DAO;
import de.elvotec.mlsupport.dom.support.XmlViewable;

/**
 * Time period (from/to in milliseconds, 0 meaning open).
 */
public interface Period extends DAO, XmlViewable
{
	/**
	 * Because 0 means open, a bound at exactly the epoch instant cannot be expressed.
	 */
	long getDateFrom();

	void setDateFrom(long value);

	long getDateTo();

	void setDateTo(long value);
}
