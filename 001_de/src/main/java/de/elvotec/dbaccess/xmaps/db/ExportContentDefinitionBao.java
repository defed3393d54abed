/*
 * Exposes single-field writes on an export definition as named operations and turns stored values
 * into display forms: the status number becomes a label, the update bounds become dates, and a
 * loose collection becomes the group list. XML filtering goes to the registered extension, so
 * setExtension has to run before filterXmlNode.
 */
package de.elvotec.dbaccess.xmaps.db;

import de.elvotec.dbaccess.helper.BAOBase;

import java.util.Collection;
import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Business logic of {@link ExportContentDefinition}. Status: 0 all, 1 released, 2 draft.
 */
public class ExportContentDefinitionBao extends BAOBase
{
	/**
	 * Indexed by the status value, so getStatusStr depends on this order.
	 */
	private static final String[] STATUS = {"all", "released", "draft"};

	private ExportContentDefinitionExtension extension;

	public void setExtension(ExportContentDefinitionExtension extension)
	{
		this.extension = extension;
	}

	public ExportContentDefinitionExtension getExtension()
	{
		return extension;
	}

	public ExportContentDefinition newExportContentDefinition()
	{
		return new ExportContentDefinitionImpl();
	}

	public void setDefinitionName(ExportContentDefinition dao, String name)
	{
		dao.setName(name);
	}

	public void setDefinitionMode(ExportContentDefinition dao, int mode)
	{
		dao.setDefinitionMode(mode);
	}

	public void setStatus(ExportContentDefinition dao, int status)
	{
		dao.setStatus(status);
	}

	public String getStatusStr(ExportContentDefinition dao)
	{
		int status = dao.getStatus();
		// Values outside 0..2 fall back to the number itself, so status 5 yields "5" and -1 yields
		// "-1" instead of an exception.
		return status >= 0 && status < STATUS.length ? STATUS[status] : Integer.toString(status);
	}

	public void setExportArchive(ExportContentDefinition dao, boolean value)
	{
		dao.setExportArchive(value);
	}

	/**
	 * @param groups the paths of the groups to export, null for all
	 */
	public void setGroups(ExportContentDefinition dao, Collection<?> groups)
	{
		// Clearing first makes this a replacement, and a null collection leaves the list empty.
		// Each element goes through String.valueOf, so a null element is stored as "null".
		dao.groupsClear();
		if (groups != null)
		{
			for (Object group : groups)
			{
				dao.groupsAdd(String.valueOf(group));
			}
		}
	}

	public void setUpdateFrom(ExportContentDefinition dao, long time)
	{
		dao.setUpdateFrom(time);
	}

	public void setUpdateTo(ExportContentDefinition dao, long time)
	{
		dao.setUpdateTo(time);
	}

	/**
	 * @return the lower bound of the update time, or null when none is set
	 */
	public Date getDateFrom(ExportContentDefinition dao)
	{
		// Zero and negative times both count as unset.
		return dao.getUpdateFrom() > 0 ? new Date(dao.getUpdateFrom()) : null;
	}

	public Date getDateTo(ExportContentDefinition dao)
	{
		return dao.getUpdateTo() > 0 ? new Date(dao.getUpdateTo()) : null;
	}

	public Node filterXmlNode(ExportContentDefinition dao, Document document)
	{
		// Throws NullPointerException while no extension is set.
		return extension.filterXmlNode(dao, document);
	}
}
