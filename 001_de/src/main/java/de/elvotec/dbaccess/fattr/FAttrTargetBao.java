package de.elvotec.dbaccess.fattr;

import de.elvotec.dbaccess.helper.BAOBase;
import de.elvotec.dbaccess.helper.DAO;
import de.elvotec.dbaccess.helper.DAOHelper;

/**
 * Business logic of {@link FAttrTarget}: one row of a target index, holding the values of the
 * index fields by field id (ids 3 to 16 strings, 17 to 30 longs).
 */
public class FAttrTargetBao extends BAOBase
{
	/**
	 * @param targetDaoClassId class id of the object the index row belongs to
	 * @param indexId id of the target index
	 */
	public FAttrTarget newFAttrTarget(int targetDaoClassId, int indexId)
	{
		// The index class is looked up by the class id of the target object. A failed lookup, or a
		// registered class that is not an FAttrTarget, falls back to FAttrTargetImpl.
		FAttrTarget result = null;
		try
		{
			// the index classes are registered by class id (dao-classes.properties)
			DAO dao = DAOHelper.newDAO(targetDaoClassId);
			if (dao instanceof FAttrTarget)
			{
				result = (FAttrTarget) dao;
			}
		}
		catch (RuntimeException e)
		{
			// not registered: the general index class is used
		}
		if (result == null)
		{
			result = new FAttrTargetImpl();
		}
		// Both ids are set on the row whichever class was chosen.
		result.setTargetDaoClassId(targetDaoClassId);
		result.setIndexId(indexId);
		return result;
	}

	public String getAlias(FAttrTarget dao)
	{
		return dao.getAlias();
	}

	public void setAlias(FAttrTarget dao, String alias)
	{
		dao.setAlias(alias);
	}

	public void setValue(FAttrTarget dao, int fieldId, String value)
	{
		// String fields take the value as given. With FAttrTargetImpl, giving a String for a long
		// field id throws ClassCastException, because long fields need a Number.
		dao.setFieldValue(fieldId, value);
	}

	public void setValue(FAttrTarget dao, int fieldId, long value)
	{
		// Boxed so the single setFieldValue can take it. In a string field it is stored as its
		// decimal text.
		dao.setFieldValue(fieldId, Long.valueOf(value));
	}

	/**
	 * @return the value of the field as string, or null
	 */
	public String getStringValue(FAttrTarget dao, int fieldId)
	{
		Object value = dao.getFieldValue(fieldId);
		// A long field comes back as its decimal text, e.g. 42 as "42". An unset long field gives
		// "0", not null.
		return value == null ? null : value.toString();
	}

	/**
	 * @return the value of the field as number, 0 when it has none
	 */
	public long getIntValue(FAttrTarget dao, int fieldId)
	{
		// Numbers are taken as they are, and text is trimmed and parsed. Example: " 42 " gives 42,
		// while "4.2", "" or null give 0.
		Object value = dao.getFieldValue(fieldId);
		if (value instanceof Number)
		{
			return ((Number) value).longValue();
		}
		try
		{
			return value == null ? 0L : Long.parseLong(value.toString().trim());
		}
		catch (NumberFormatException e)
		{
			return 0L;
		}
	}

	public long getLongValue(FAttrTarget dao, int fieldId)
	{
		// Same as getIntValue, which also returns a long.
		return getIntValue(dao, fieldId);
	}
}
