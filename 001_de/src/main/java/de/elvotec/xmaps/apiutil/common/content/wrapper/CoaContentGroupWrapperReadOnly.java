/*
 * Turns a content group into a view that can be read but not changed. Every setter throws
 * UnsupportedOperationException without reaching the wrapped group, while the getters are
 * inherited and forwarded. Groups reached through the view, its parent and its children, pass
 * through the shared TRANSFORMER and so become read-only views too, which keeps the whole tree
 * reachable from one view unmodifiable.
 */
package de.elvotec.xmaps.apiutil.common.content.wrapper;

import de.elvotec.api.common.content.CoaContentGroup;
import de.elvotec.common.revision.RevisionInfo;

import java.util.Date;
import java.util.Iterator;

import org.apache.commons.collections.IteratorUtils;

/** A wrapper for <code>CoaContentGroups</code>. The <code>Iterator</code> that
 * is returned by {@link CoaContentGroup#getChildren()
 getChildren()} is not modifiable (see {@link
 org.apache.commons.collections.iterators.UnmodifiableIterator}), and all
 setters throw an <code>UnsupportedOperationException</code>.
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class CoaContentGroupWrapperReadOnly extends CoaContentGroupWrapper {

	/** Text for the instance of <code>UnsupportedOperationException</code>. */
	private static final String IS_READONLY = "CoaContentGroup is readonly";

	/** @see CoaContentGroupWrapper#CoaContentGroupWrapper(CoaContentGroup) */
	public CoaContentGroupWrapperReadOnly(CoaContentGroup wrapped) {
		super(wrapped);
	}

	/** @see CoaContentGroup#getChildren() */
	@Override
	public Iterator getChildren() {
		// The iterator is made unmodifiable first, so remove throws. Each child is then wrapped
		// lazily on next through unmodifiable. A child that is not a CoaContentGroup fails with a
		// ClassCastException at that point, and a null child stays null.
		return IteratorUtils.transformedIterator(IteratorUtils.unmodifiableIterator(super.getChildren()), TRANSFORMER);
	}

	/** @see CoaContentGroup#getParentGroup() */
	@Override
	public CoaContentGroup getParentGroup() {
		// A null parent stays null, since the transformer maps null to null.
		return (CoaContentGroup) TRANSFORMER.transform(super.getParentGroup());
	}

	@Override
	public void setDefaultCachingTime(long defaultCachingTime) {
		throw new UnsupportedOperationException(IS_READONLY);
	}

	@Override
	public void setDescription(String description) {
		throw new UnsupportedOperationException(IS_READONLY);
	}

	@Override
	public void setFullTextSearch(boolean fullTextSearch) {
		throw new UnsupportedOperationException(IS_READONLY);
	}

	@Override
	public void setInheritEvents(boolean inheritEvents) {
		throw new UnsupportedOperationException(IS_READONLY);
	}

	@Override
	public void setName(String name) {
		throw new UnsupportedOperationException(IS_READONLY);
	}

	/**
	 * The declared IllegalArgumentException is never thrown here; like the other setters, this one
	 * always throws UnsupportedOperationException.
	 */
	@Override
	public void setProperty(String propertyName, boolean value) throws IllegalArgumentException {
		throw new UnsupportedOperationException(IS_READONLY);
	}

	@Override
	public void setProperty(String propertyName, Date value) throws IllegalArgumentException {
		throw new UnsupportedOperationException(IS_READONLY);
	}

	@Override
	public void setProperty(String propertyName, int value) throws IllegalArgumentException {
		throw new UnsupportedOperationException(IS_READONLY);
	}

	@Override
	public void setProperty(String propertyName, long value) throws IllegalArgumentException {
		throw new UnsupportedOperationException(IS_READONLY);
	}

	@Override
	public void setProperty(String propertyName, Object value) throws IllegalArgumentException {
		throw new UnsupportedOperationException(IS_READONLY);
	}

	@Override
	public void setProperty(String propertyName, String value) throws IllegalArgumentException {
		throw new UnsupportedOperationException(IS_READONLY);
	}

	@Override
	public void setProperty(String propertyName, String[] value) throws IllegalArgumentException {
		throw new UnsupportedOperationException(IS_READONLY);
	}

	@Override
	public void setValidFrom(long validFrom) {
		throw new UnsupportedOperationException(IS_READONLY);
	}

	@Override
	public void setValidTo(long validTo) {
		throw new UnsupportedOperationException(IS_READONLY);
	}

	/**
	 * Adapts unmodifiable to the commons-collections Transformer interface so that it can be used
	 * with IteratorUtils.
	 */
	@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
	public static class Transformer implements org.apache.commons.collections.Transformer {

		@Override
		public Object transform(final Object object) {
			return CoaContentGroupWrapperReadOnly.unmodifiable((CoaContentGroup)object);
		}
	}

	/**
	 * The field is not final, so assigning another transformer changes what getChildren and
	 * getParentGroup return for every instance.
	 */
	public static org.apache.commons.collections.Transformer TRANSFORMER = new Transformer();

	/** Returns an unmodifiable reference of the given {@link CoaContentGroup}.
	 * @param group
	 * The reference to transform. @return An unmodifiable {@link
	 * CoaContentGroup}.
	 */
	public static CoaContentGroup unmodifiable(final CoaContentGroup group) {
		// No check for an existing read-only wrapper is made, so wrapping a view again adds a
		// second layer that behaves the same.
		final CoaContentGroup result = (group==null) ? null : new CoaContentGroupWrapperReadOnly(group);
		return result;
	}
}
