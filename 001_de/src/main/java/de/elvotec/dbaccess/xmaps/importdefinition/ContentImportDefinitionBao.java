/*
 * Wraps a ContentImportDefinition with helpers that create it, turn text settings into the boolean
 * flags it stores, pass other values straight through, and collect the error and success lines of
 * an import. Every text-to-boolean setter goes through flag, so missing or blank text gives false.
 * The exception is setInArchive, where the caller picks the default. The report getters copy the
 * definition's iterators into new lists.
 */
package de.elvotec.dbaccess.xmaps.importdefinition;

import de.elvotec.common.util.LocaleUtils;
import de.elvotec.dbaccess.helper.BAOBase;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Business logic of {@link ContentImportDefinition}. Flags given as text count as set for "true",
 * "yes", "on" and "1" (case ignored).
 */
public class ContentImportDefinitionBao extends BAOBase
{
	public ContentImportDefinition newContentImportDefinition(String definitionId)
	{
		// Only the definition id is set; every other setting keeps whatever
		// ContentImportDefinitionImpl starts with.
		ContentImportDefinition result = new ContentImportDefinitionImpl();
		result.setDefinitionID(definitionId);
		return result;
	}

	/**
	 * Null, empty or blank text returns defaultValue, but any other unknown text such as "no" or
	 * "2" returns false rather than the default.
	 */
	private static boolean flag(String value, boolean defaultValue)
	{
		if (value == null || value.trim().length() == 0)
		{
			return defaultValue;
		}
		// Trimming first means " Yes " counts as set.
		String v = value.trim().toLowerCase();
		return "true".equals(v) || "yes".equals(v) || "on".equals(v) || "1".equals(v);
	}

	public Locale getLocale(ContentImportDefinition dao)
	{
		String localeString = dao.getLocaleString();
		// A null or empty locale string yields null instead of a locale, so callers must handle a
		// missing locale.
		return localeString == null || localeString.length() == 0 ? null : LocaleUtils.toLocale(localeString);
	}

	public int getPrepareSearchTextMode(ContentImportDefinition dao)
	{
		return dao.getPrepareSearchTextMode();
	}

	public boolean getAfterImpDel(ContentImportDefinition dao)
	{
		return dao.getAfterImpDel();
	}

	public void setAfterImpDel(ContentImportDefinition dao, String value)
	{
		dao.setAfterImpDel(flag(value, false));
	}

	public boolean getUpdateContent(ContentImportDefinition dao)
	{
		return dao.getUpdateContent();
	}

	public void setUpdateContent(ContentImportDefinition dao, String value)
	{
		dao.setUpdateContent(flag(value, false));
	}

	public boolean getAssignGroup(ContentImportDefinition dao)
	{
		return dao.getAssignGroup();
	}

	public void setAssignGroup(ContentImportDefinition dao, String value)
	{
		dao.setAssignGroup(flag(value, false));
	}

	public boolean isIgnoreMetaData(ContentImportDefinition dao)
	{
		return dao.getIgnore_metaData();
	}

	public void setIgnoreMetaData(ContentImportDefinition dao, String value)
	{
		dao.setIgnore_metaData(flag(value, false));
	}

	public void setFullText(ContentImportDefinition dao, String value)
	{
		dao.setFull_text(flag(value, false));
	}

	/**
	 * Sets the content status: released ("release" or a set flag) or draft.
	 */
	public void setContentStatus(ContentImportDefinition dao, String value)
	{
		// Either test sets the status: "Release" passes only the second check and "1" only the
		// first. Null or any other text stores false (draft); the null check guards the trim.
		dao.setContent_status(flag(value, false) || value != null && "release".equalsIgnoreCase(value.trim()));
	}

	/**
	 * @param defaultValue used when value is empty
	 */
	public void setInArchive(ContentImportDefinition dao, String value, boolean defaultValue)
	{
		// A blank value falls back to the caller's default here, so setInArchive(dao, "", true)
		// stores true while "no" still stores false.
		dao.setArchive(flag(value, defaultValue));
	}

	public void setGroupName(ContentImportDefinition dao, String value)
	{
		dao.setGroupName(value);
	}

	public void setContentType(ContentImportDefinition dao, String value)
	{
		dao.setContentType(value);
	}

	public void setContentName(ContentImportDefinition dao, String value)
	{
		dao.setContentName(value);
	}

	public void setContentDynamentFlag(ContentImportDefinition dao, boolean value)
	{
		dao.setContentDynamentFlag(value);
	}

	public void setDefinitionActive(ContentImportDefinition dao, boolean value)
	{
		dao.setDefinitionActive(value);
	}

	public void setEncoding(ContentImportDefinition dao, String value)
	{
		dao.setEncoding(value);
	}

	public void setSubDirectory(ContentImportDefinition dao, String value)
	{
		dao.setSubDirectory(value);
	}

	public void setMetaDataString(ContentImportDefinition dao, String value)
	{
		dao.setMetaDataString(value);
	}

	public void setEmbeddeContent(ContentImportDefinition dao, String value)
	{
		dao.setEmbeddedContent(value);
	}

	public void addToErrorFile(ContentImportDefinition dao, File file)
	{
		// A null file is passed on as a null path, not rejected.
		dao.errorFilesAdd(file == null ? null : file.getPath());
	}

	public void addToErrorReport(ContentImportDefinition dao, String text)
	{
		dao.errorReportAdd(text);
	}

	public void addToSuccessReport(ContentImportDefinition dao, String text)
	{
		dao.successReportAdd(text);
	}

	/**
	 * @return a copy of the error lines of the import, in the order they were added
	 */
	public List<String> getErrorReport(ContentImportDefinition dao)
	{
		return toList(dao.errorReportIterator());
	}

	/**
	 * @return a copy of the success lines of the import, in the order they were added
	 */
	public List<String> getSuccessReport(ContentImportDefinition dao)
	{
		return toList(dao.successReportIterator());
	}

	/**
	 * Drains the iterator into a new ArrayList, so lines the definition gets later do not show up
	 * in a list already returned.
	 */
	private static List<String> toList(Iterator<String> iter)
	{
		List<String> result = new ArrayList<String>();
		while (iter.hasNext())
		{
			result.add(iter.next());
		}
		return result;
	}
}
