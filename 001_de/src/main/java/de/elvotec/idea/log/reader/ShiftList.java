package de.elvotec.idea.log.reader;

import de.elvotec.common.revision.RevisionInfo;

import java.util.ArrayList;

/**
 * Stellt eine Liste bereit, die man in der Reihenfolge verschieben kann
 * 
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ShiftList<T> extends ArrayList<T> {

	private static final long serialVersionUID = 8011328861806919913L;

	/**
	 * Standard Constructor
	 */
	public ShiftList() {
		super();
	}
	
	/**
	 * Constuctor
	 * 
	 * @param list
	 */
	public ShiftList(ShiftList<T> list) {
		super(list);
	}
	
	/**
	 * Zu Pos 1 verschieben
	 * 
	 * @param index
	 */
	public void shiftToFirst(int index) {
		T moved = get(index);
		remove(index);
		add(0, moved);
	}
	
	/**
	 * Zu Pos 2 verschieben
	 * 
	 * @param index
	 */
	public void shiftToSecond(int index) {
		T moved = get(index);
		remove(index);
		add(1, moved);
	}
	
	/**
	 * Zu letzter Pos verschieben
	 * 
	 * @param index
	 */
	public void shiftToLast(int index) {
		T moved = get(index);
		remove(index);
		add(moved);
	}

	/**
	 * Zu vorletzter Pos verschieben
	 * 
	 * @param index
	 */
	public void shiftToBeforeLast(int index) {
		T moved = get(index);
		remove(index);
		// The size is measured after the removal, so the element ends up just before the old last
		// element.
		add(size() - 1, moved);
	}

	/**
	 * Position mitnehmen und eins nach oben setzen
	 * 
	 * @param index
	 */
	public void shiftToNext(int index) {
		T moved = get(index);
		// This removes by equality, not by index. With duplicates, an earlier equal element may be
		// taken out instead.
		remove(moved);
		// If index is the last position, index + 1 is past the end and throws.
		add(index + 1, moved);
	}
	 
	/**
	 * Position mitnehmen und eins nach unten setzen
	 * 
	 * @param index
	 */
	public void shiftToPrevious(int index) {
		T moved = get(index);
		remove(moved);
		// With index 0 the insert position is -1 and throws.
		add(index - 1, moved);
	}
}
