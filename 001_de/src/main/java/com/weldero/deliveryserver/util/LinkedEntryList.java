package com.weldero.deliveryserver.util;

import java.io.Serializable;
import java.util.AbstractSequentialList;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.ListIterator;

/**
 * A list of entries, each held in a {@link LinkedEntry} that stays the same while the entry is in
 * the list, so an entry found once can be moved or removed without searching again. The list
 * iterates over the linked entries.
 *
 * @param <E> the entry type
 */
public class LinkedEntryList<E> extends AbstractSequentialList<LinkedEntryList.LinkedEntry<E>> implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The holder of one entry of the list.
	 *
	 * @param <E> the entry type
	 */
	public static final class LinkedEntry<E> implements Serializable {
		private static final long serialVersionUID = 1L;

		private final E entry;

		/**
		 * Every add makes a new holder, so an entry added twice has two holders.
		 */
		public LinkedEntry(E entry) {
			this.entry = entry;
		}

		public E getEntry() {
			return entry;
		}

		@Override
		public String toString() {
			return String.valueOf(entry);
		}
	}

	/**
	 * LinkedEntry keeps Object's equals, so holders are found and removed by identity, never by
	 * their entry.
	 */
	private final LinkedList<LinkedEntry<E>> entries = new LinkedList<>();

	@Override
	public ListIterator<LinkedEntry<E>> listIterator(int index) {
		// The backing list's iterator is used, so add and remove through it, and index operations
		// built on it, change this list directly.
		return entries.listIterator(index);
	}

	@Override
	public int size() {
		return entries.size();
	}

	/**
	 * Adds the entry at the start.
	 *
	 * @return its holder
	 */
	public LinkedEntry<E> addFirst(E entry) {
		LinkedEntry<E> result = new LinkedEntry<>(entry);
		entries.addFirst(result);
		return result;
	}

	/**
	 * Adds the entry at the end.
	 *
	 * @return its holder
	 */
	public LinkedEntry<E> addLast(E entry) {
		LinkedEntry<E> result = new LinkedEntry<>(entry);
		entries.addLast(result);
		return result;
	}

	/**
	 * @return the holder of the entry (compared with equals), or null
	 */
	public LinkedEntry<E> searchEntry(Object entry) {
		for (LinkedEntry<E> linkedEntry : entries) {
			// Compares entries with equals and returns the first holder in list order. The whole
			// list may be walked.
			if (linkedEntry.entry == null ? entry == null : linkedEntry.entry.equals(entry)) {
				return linkedEntry;
			}
		}
		return null;
	}

	/**
	 * @return true if the object is a holder of this list or an entry held by it
	 */
	@Override
	public boolean contains(Object object) {
		// Only the very holder objects of this list match. A holder of an equal entry from another
		// list does not.
		return object instanceof LinkedEntry ? entries.contains(object) : searchEntry(object) != null;
	}

	/**
	 * Moves the holder towards the start while it comes before its predecessor by the
	 * comparator.
	 */
	public void movePrevious(LinkedEntry<E> linkedEntry, Comparator<? super E> comparator) {
		// -1 if the holder is not in this list, and then nothing moves. Each get and set walks the
		// linked list, so a long move costs time quadratic in its distance.
		int index = entries.indexOf(linkedEntry);
		// Strictly less than, so equal entries keep their order. With 1,3,5,2 and natural order,
		// the holder of 2 moves twice, giving 1,2,3,5.
		while (index > 0 && comparator.compare(linkedEntry.entry, entries.get(index - 1).entry) < 0) {
			entries.set(index, entries.get(index - 1));
			entries.set(index - 1, linkedEntry);
			index--;
		}
	}
}
