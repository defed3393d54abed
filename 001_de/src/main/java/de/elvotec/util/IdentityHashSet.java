/*
 * Set that treats two elements as the same only when they are the same object. Each element is
 * wrapped in Id, whose hashCode comes from System.identityHashCode and whose equals compares the
 * wrapped references with ==. The Ids are stored in a HashSet. Lookups and removals wrap the
 * argument in a fresh Id, and the iterator unwraps through ToObjTransform. Two equal but distinct
 * objects are both kept, and one null element can be stored, since it hashes to 0.
 */
package de.elvotec.util;

import de.elvotec.common.revision.RevisionInfo;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.collections.IteratorUtils;
import org.apache.commons.collections.Transformer;

/**
 * The implementation of Set which compares objects not by equals and hashCode methods 
 * but by identity (using identityHashCode method)
 *
 * @param <T> the type contained in the set
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class IdentityHashSet<T> extends AbstractSet<T> {

	@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
	private static class Id<W> {
		private final W obj;

		public Id(W obj) {
			this.obj = obj;
		}

		public W get() {
			return obj;
		}

		@Override
		public int hashCode() {
			int result = System.identityHashCode(obj);
			return result;
		}

		@SuppressWarnings({"unchecked"})
		@Override
		public boolean equals(Object obj) {
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			final Id other = (Id) obj;
			if (this.obj != other.obj) {
				return false;
			}
			return true;
		}
	}

	/**
	 * Holds every element; size, isEmpty and clear delegate to it directly.
	 */
	private Set<Id<T>> wrapped;

	@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
	private static class ToObjTransform implements Transformer {
		@Override
		public Object transform(Object arg0) {
			final Object result = ((Id) arg0).get();
			return result;
		}
	}

	public IdentityHashSet() {
		wrapped = new HashSet<Id<T>>();
	}

	@Override
	public boolean add(T o) {
		return wrapped.add(new Id<T>(o));
	}

	@Override
	@SuppressWarnings({"unchecked"})
	public boolean addAll(Collection<? extends T> c) {
		boolean result = false;
		// The result is true if at least one element was new; |= keeps adding after a duplicate.
		for (Iterator<? extends T> i = c.iterator(); i.hasNext(); ) {
			result |= add(i.next());
		}
		return result;
	}

	@Override
	public void clear() {
		wrapped.clear();
	}

	@Override
	public boolean contains(Object o) {
		return wrapped.contains(new Id<T>((T) o));
	}

	@SuppressWarnings({"unchecked"})
	@Override
	public boolean containsAll(Collection c) {
		boolean result = true;
		// Stops at the first missing element. An empty collection gives true.
		for (Iterator i = c.iterator(); result && i.hasNext(); ) {
			result &= contains(i.next());
		}
		return result;
	}

	@Override
	public boolean isEmpty() {
		return wrapped.isEmpty();
	}

	@Override
	@SuppressWarnings({"unchecked"})
	public Iterator<T> iterator() {
		// Removal through this iterator reaches the wrapped HashSet iterator, which retainAll
		// relies on.
		return IteratorUtils.transformedIterator(wrapped.iterator(), new ToObjTransform());
	}

	@Override
	public boolean remove(Object o) {
		return wrapped.remove(new Id<T>((T) o));
	}

	@SuppressWarnings({"unchecked"})
	@Override
	public boolean removeAll(Collection c) {
		boolean result = false;
		for (Iterator i = c.iterator(); i.hasNext(); ) {
			result |= remove(i.next());
		}
		return result;
	}

	@Override
	@SuppressWarnings({"unchecked"})
	public boolean retainAll(Collection c) {
		boolean result = false;
		Iterator<T> i = iterator();
		while (i.hasNext()) {
			final T obj = i.next();
			// Uses c's own contains, so membership in c follows c's equality rules, not identity.
			if (!c.contains(obj)) {
				result = true;
				i.remove();
			}
		}
		return result;
	}

	@Override
	public int size() {
		return wrapped.size();
	}

	@Override
	public Object[] toArray() {
		// Element order follows HashSet iteration over identity hash codes and can differ between
		// runs.
		final Object[] result = IteratorUtils.toArray(iterator());
		return result;
	}
}
