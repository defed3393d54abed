package de.elvotec.dbaccess.fattr;

import de.elvotec.dbaccess.helper.BAOBase;

/**
 * Business logic of {@link FAttrTarget}: one row of a target index, holding the values of the
 * index fields by field id (strings or longs).
 */
public class FAttrTargetBao extends BAOBase
{
	/**
	 * @param targetDaoClassId class id of the object the index row belongs to
	 * @param indexId id of the target index
	 */
	public FAttrTarget newFAttrTarget(int targetDaoClassId, int indexId)
	{
		FAttrTarget result = new FAttrTargetImpl();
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
		dao.fieldValuesPut(Integer.valueOf(fieldId), value);
	}

	public void setValue(FAttrTarget dao, int fieldId, long value)
	{
		dao.fieldValuesPut(Integer.valueOf(fieldId), Long.valueOf(value));
	}

	/**
	 * @return the value of the field as string, or null
	 */
	public String getStringValue(FAttrTarget dao, int fieldId)
	{
		Object value = dao.fieldValuesGet(Integer.valueOf(fieldId));
		return value == null ? null : value.toString();
	}

	/**
	 * @return the value of the field as number, 0 when it has none
	 */
	public long getIntValue(FAttrTarget dao, int fieldId)
	{
		Object value = dao.fieldValuesGet(Integer.valueOf(fieldId));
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
		return getIntValue(dao, fieldId);
	}
}
