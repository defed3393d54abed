package de.elvotec.dbaccess.idea.calendar;

import de.elvotec.dbaccess.helper.BAOBase;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Business logic of {@link Period}. A bound of 0 means the period is open on that side.
 */
public class PeriodBao extends BAOBase
{
	/**
	 * Tried in order and the first match wins. SimpleDateFormat.parse may stop before the end of
	 * the text, so longer forms must come before their prefixes. Otherwise "yyyy-MM-dd" would
	 * accept "2016-12-31 23:59" and drop the time.
	 */
	private static final String[] DATE_FORMATS = {"yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm",
			"yyyy-MM-dd", "dd.MM.yyyy HH:mm:ss", "dd.MM.yyyy HH:mm", "dd.MM.yyyy"};

	public Period newPeriod()
	{
		return new PeriodImpl();
	}

	public Period newPeriod(Date from, Date to)
	{
		Period result = newPeriod();
		result.setDateFrom(from == null ? 0L : from.getTime());
		result.setDateTo(to == null ? 0L : to.getTime());
		return result;
	}

	public Date getDateFrom(Period dao)
	{
		return dao.getDateFrom() == 0L ? null : new Date(dao.getDateFrom());
	}

	public Date getDateTo(Period dao)
	{
		return dao.getDateTo() == 0L ? null : new Date(dao.getDateTo());
	}

	public long getDateToDirect(Period dao)
	{
		return dao.getDateTo();
	}

	/**
	 * @return whether the period ends some time (so something valid in it runs out)
	 */
	public boolean mayOutdate(Period dao)
	{
		return dao.getDateTo() != 0L;
	}

	/**
	 * @return whether the time lies in the period
	 */
	public boolean isInTime(Period dao, long time)
	{
		// Both bounds are inclusive. With from 1000 and to 2000, both 1000 and 2000 are inside,
		// and 2001 is not.
		return (dao.getDateFrom() == 0L || dao.getDateFrom() <= time) && (dao.getDateTo() == 0L || time <= dao.getDateTo());
	}

	/**
	 * @param dateFrom begin (milliseconds or a date such as "2016-12-31 23:59"), empty for open
	 * @param dateTo end, same forms
	 * @return whether now lies between the two
	 */
	public static boolean isInTime(String dateFrom, String dateTo)
	{
		long now = System.currentTimeMillis();
		long from = parse(dateFrom);
		long to = parse(dateTo);
		return (from == 0L || from <= now) && (to == 0L || now <= to);
	}

	private static long parse(String value)
	{
		if (value == null || value.trim().length() == 0)
		{
			return 0L;
		}
		String text = value.trim();
		try
		{
			// Any plain integer is read as milliseconds, so "20161231" is an instant near the
			// epoch, not a date.
			return Long.parseLong(text);
		}
		catch (NumberFormatException e)
		{
			// not milliseconds, try the date forms
		}
		for (String format : DATE_FORMATS)
		{
			try
			{
				// A fresh parser is used for each try, since SimpleDateFormat is not thread-safe.
				// Dates are read in the default time zone, and non-lenient parsing rejects values
				// like month 13.
				SimpleDateFormat parser = new SimpleDateFormat(format);
				parser.setLenient(false);
				return parser.parse(text).getTime();
			}
			catch (ParseException e)
			{
				// next form
			}
		}
		// Text that matches no form yields 0, which isInTime treats as an open bound.
		return 0L;
	}
}
