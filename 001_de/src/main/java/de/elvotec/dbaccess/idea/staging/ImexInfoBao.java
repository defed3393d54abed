package de.elvotec.dbaccess.idea.staging;

import de.elvotec.dbaccess.helper.BAOBase;

import java.util.ArrayList;
import java.util.List;

/**
 * Business logic of {@link ImexInfo}. A report is stored in parts of at most
 * {@link #PART_SIZE} characters.
 */
public class ImexInfoBao extends BAOBase
{
	/** Maximum length of one report part. */
	public static final int PART_SIZE = 2000;

	/**
	 * The creation time is taken from the wall clock, in milliseconds since the epoch.
	 */
	public ImexInfo newImexInfo(String name)
	{
		ImexInfo result = new ImexInfoImpl();
		result.setName(name);
		result.setCreationTime(System.currentTimeMillis());
		return result;
	}

	/**
	 * Splits a report into parts.
	 *
	 * @return the new parts, in order (not yet added to the info)
	 */
	public List<ImexInfoReportPart> stringToReportPartList(ImexInfo dao, String report)
	{
		List<ImexInfoReportPart> result = new ArrayList<ImexInfoReportPart>();
		// A null report gives no parts. An empty report gives none either, because the loop never
		// runs.
		if (report == null)
		{
			return result;
		}
		for (int start = 0; start < report.length(); start += PART_SIZE)
		{
			ImexInfoReportPart part = new ImexInfoReportPartImpl();
			// The last part takes the remainder. For example, 4500 characters give parts of 2000,
			// 2000 and 500.
			part.setText(report.substring(start, Math.min(report.length(), start + PART_SIZE)));
			result.add(part);
		}
		return result;
	}

	/**
	 * @return the report put together from its parts
	 */
	public String getReport(ImexInfo dao)
	{
		StringBuilder result = new StringBuilder();
		java.util.Iterator<ImexInfoReportPart> iter = dao.reportPartsIterator();
		while (iter.hasNext())
		{
			String text = iter.next().getText();
			// Parts with null text add nothing, so they are skipped rather than appended as
			// "null".
			if (text != null)
			{
				result.append(text);
			}
		}
		return result.toString();
	}
}
