package de.elvotec.dbaccess.xmaps.content;

import java.lang.reflect.Array;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates over all combinations of the values of a target index row. Each element of the given
 * array is one field: a single value, or an array of values for a multivalue field. Every call of
 * {@link #next()} returns an Object[] with one value per field; for example two values in one field
 * and three in another give six rows. An empty multivalue field counts as one null value.
 */
public class ExplodedIndexIterator implements Iterator<Object>
{
	private final Object[][] fields;
	private final int[] positions;
	private boolean hasNext;

	public ExplodedIndexIterator(Object[] indexValues)
	{
		// With no values there are no fields, yet hasNext is true once: one empty row is returned.
		int count = indexValues == null ? 0 : indexValues.length;
		fields = new Object[count][];
		positions = new int[count];
		for (int i = 0; i < count; i++)
		{
			Object value = indexValues[i];
			if (value != null && value.getClass().isArray())
			{
				// Array.getLength and Array.get also take primitive arrays; an int[] {1, 2} gives
				// Integer 1 and Integer 2.
				int length = Array.getLength(value);
				if (length == 0)
				{
					fields[i] = new Object[] {null};
				}
				else
				{
					fields[i] = new Object[length];
					for (int j = 0; j < length; j++)
					{
						fields[i][j] = Array.get(value, j);
					}
				}
			}
			else
			{
				fields[i] = new Object[] {value};
			}
		}
		hasNext = true;
	}

	@Override
	public boolean hasNext()
	{
		return hasNext;
	}

	@Override
	public Object next()
	{
		if (!hasNext)
		{
			throw new NoSuchElementException();
		}
		Object[] row = new Object[fields.length];
		for (int i = 0; i < fields.length; i++)
		{
			row[i] = fields[i][positions[i]];
		}
		// advance like an odometer, the last field fastest
		int i = fields.length - 1;
		while (i >= 0)
		{
			positions[i]++;
			if (positions[i] < fields[i].length)
			{
				break;
			}
			positions[i] = 0;
			i--;
		}
		// i below 0 means every field has wrapped around, so all combinations have been returned;
		// with fields of 2 and 3 values that is after the sixth row.
		hasNext = i >= 0;
		return row;
	}

	@Override
	public void remove()
	{
		throw new UnsupportedOperationException();
	}
}
