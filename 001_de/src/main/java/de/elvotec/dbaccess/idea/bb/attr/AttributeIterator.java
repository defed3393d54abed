package de.elvotec.dbaccess.idea.bb.attr;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterator over a snapshot of attributes that can also be used in a for-each loop or as an
 * enumeration. Later changes to the attribute tree do not show up in it.
 */
public class AttributeIterator implements Iterator<Attribute>, Iterable<Attribute>, Enumeration<Attribute>
{
	private final Attribute[] items;
	private int position;

	public AttributeIterator(Collection<Attribute> items)
	{
		this.items = items.toArray(new Attribute[items.size()]);
	}

	@Override
	public boolean hasNext()
	{
		return position < items.length;
	}

	@Override
	public Attribute next()
	{
		if (position >= items.length)
		{
			throw new NoSuchElementException();
		}
		return items[position++];
	}

	@Override
	public boolean hasMoreElements()
	{
		return hasNext();
	}

	@Override
	public Attribute nextElement()
	{
		return next();
	}

	/**
	 * @return this iterator, positioned where it is
	 */
	@Override
	public Iterator<Attribute> iterator()
	{
		return this;
	}
}
