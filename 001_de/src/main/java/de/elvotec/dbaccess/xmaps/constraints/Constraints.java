/*
 * Declares list-style access to the constraints of one content, group or attribute, plus a changed
 * flag. ConstraintsBao sets that flag after each add, and after each remove that finds its
 * constraint.
 */
package de.elvotec.dbaccess.xmaps.constraints;

import de.elvotec.dbaccess.helper.DAO;
import de.elvotec.mlsupport.dom.support.XmlViewable;
import java.util.Iterator;

/**
 * The constraints of a content, group or attribute.
 */
public interface Constraints extends DAO, XmlViewable
{
	boolean constraintsContains(Constraint value);

	Constraint constraintsGet(int index);

	Constraint constraintsSet(int index, Constraint value);

	Constraint constraintsRemove(int index);

	void constraintsAdd(int index, Constraint value);

	int constraintsSize();

	boolean constraintsIsEmpty();

	void constraintsAdd(Constraint value);

	void constraintsClear();

	Iterator<Constraint> constraintsIterator();

	boolean constraintsRemove(Constraint value);

	/**
	 * Clearing the flag does not undo any change to the list.
	 */
	boolean getChanged();

	void setChanged(boolean value);
}
