package de.elvotec.dbaccess.idea.calendar;

import de.elvotec.dbaccess.helper.DAO;

/**
 * Time period (from/to in milliseconds, 0 meaning open).
 */
public interface Period extends DAO
{
	long getDateFrom();

	void setDateFrom(long value);

	long getDateTo();

	void setDateTo(long value);
}
