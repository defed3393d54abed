package de.elvotec.dbaccess.xmaps.constraints;

import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.BAOBase;
import de.elvotec.xmaps.constraints.ConstraintsEvaluationContext;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Business logic of {@link Constraints}: the list of constraints of a content, group or
 * attribute. Read access is granted when every constraint of the list grants it.
 */
public class ConstraintsBao extends BAOBase
{
	public Constraints newConstraints()
	{
		return new ConstraintsImpl();
	}

	public void add(Constraints dao, Constraint constraint)
	{
		dao.constraintsAdd(constraint);
		dao.setChanged(true);
	}

	/**
	 * Returns an iterator over a copy, so removing through it leaves the dao untouched and the dao
	 * may change during the loop.
	 */
	public Iterator<Constraint> iterator(Constraints dao)
	{
		List<Constraint> result = new ArrayList<Constraint>();
		Iterator<Constraint> iter = dao.constraintsIterator();
		while (iter.hasNext())
		{
			result.add(iter.next());
		}
		return result.iterator();
	}

	public boolean areEmpty(Constraints dao)
	{
		return dao == null || dao.constraintsIsEmpty();
	}

	public void setChanged(Constraints dao, boolean changed)
	{
		dao.setChanged(changed);
	}

	/**
	 * @return whether all constraints grant read access in the context
	 */
	public boolean grantRead(Constraints dao, ConstraintsEvaluationContext context)
	{
		// An empty list grants read. The dao must not be null here, unlike in areEmpty and remove.
		Iterator<Constraint> iter = iterator(dao);
		while (iter.hasNext())
		{
			if (!BAO.Constraint().grantsRead(iter.next(), context))
			{
				return false;
			}
		}
		return true;
	}

	public void remove(Constraints dao, Constraint constraint)
	{
		// Only an actual removal marks the dao changed; a null dao is ignored.
		if (dao != null && dao.constraintsRemove(constraint))
		{
			dao.setChanged(true);
		}
	}
}
