/*
 * Offers business-level calls on ImportTask and holds an ImportTaskExtension that is set from
 * outside and read back with getExtension. newImportTask sets the task id before the GUID is
 * assigned. The other methods pass straight to the DAO, except definitionsIterator, which hands
 * out an iterator over a copy.
 */
package de.elvotec.dbaccess.idea.importcis;

import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.BAOBase;
import de.elvotec.dbaccess.xmaps.importdefinition.ContentImportDefinition;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Business logic of {@link ImportTask}, a file import task with its content import definitions.
 */
public class ImportTaskBao extends BAOBase
{
	/**
	 * This is null until setExtension is called, and getExtension returns it as it is, null
	 * included.
	 */
	private ImportTaskExtension extension;

	public void setExtension(ImportTaskExtension extension)
	{
		this.extension = extension;
	}

	public ImportTaskExtension getExtension()
	{
		return extension;
	}

	public ImportTask newImportTask(String taskId)
	{
		// The task id is written through the interceptor chain, which records member 3, before
		// BAO.PamObject().setNewGuid is called with the new task.
		ImportTask result = new ImportTaskImpl();
		result.setTaskID(taskId);
		BAO.PamObject().setNewGuid(result);
		return result;
	}

	public boolean isTaskActive(ImportTask dao)
	{
		return dao.getTaskActive();
	}

	public void setTaskActive(ImportTask dao, boolean value)
	{
		dao.setTaskActive(value);
	}

	public void setProcessQueuedAt(ImportTask dao, long time)
	{
		dao.setProcessQueuedAt(time);
	}

	public void setContentDynamentFlag(ImportTask dao, boolean value)
	{
		dao.setContentDynamentFlag(value);
	}

	public void setMethod(ImportTask dao, String method)
	{
		dao.setMethod(method);
	}

	public void setBasisDirectory(ImportTask dao, String directory)
	{
		dao.setBasisDirectory(directory);
	}

	/**
	 * Removes all content import definitions of the task.
	 */
	public void clear(ImportTask dao)
	{
		dao.definitionsClear();
	}

	public void addToDefinitions(ImportTask dao, ContentImportDefinition definition)
	{
		dao.definitionsAdd(definition);
	}

	public Iterator<ContentImportDefinition> definitionsIterator(ImportTask dao)
	{
		// The definitions are copied into a new ArrayList, so the returned iterator walks a
		// snapshot. Its remove leaves the task unchanged, and later edits to the task do not
		// disturb the iteration.
		List<ContentImportDefinition> result = new ArrayList<ContentImportDefinition>();
		Iterator<ContentImportDefinition> iter = dao.definitionsIterator();
		while (iter.hasNext())
		{
			result.add(iter.next());
		}
		return result.iterator();
	}

	public int getDefinitionsSize(ImportTask dao)
	{
		return dao.definitionsSize();
	}
}
