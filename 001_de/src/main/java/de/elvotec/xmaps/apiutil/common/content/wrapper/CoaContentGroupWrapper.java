/*
 * Forwards every CoaContentGroup call, reads and writes alike, to one wrapped group and adds no
 * behaviour of its own. Subclasses override single methods to change what callers see and inherit
 * the plain forwarding for the rest, as the read-only variant does for the setters, the child
 * iterator and the parent group. Nothing is copied, so a change made through the wrapper is a
 * change to the wrapped group.
 */
package de.elvotec.xmaps.apiutil.common.content.wrapper;

import de.elvotec.api.common.content.CoaContentGroup;
import de.elvotec.common.revision.RevisionInfo;

import java.util.Date;
import java.util.Iterator;

/** A wrapper for <code>CoaContentGroups</code>. Each method invocation is passed
 to the wrapped object.
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class CoaContentGroupWrapper implements CoaContentGroup {

	/** The wrapped <code>CoaContentGroup</code>. */
	private final CoaContentGroup wrapped;

	/**
	 @param wrapped
	 * the wrapped <code>CoaContentGroup</code>
	 */
	public CoaContentGroupWrapper(CoaContentGroup wrapped) {
		// No null check is made. A null group is accepted here, and every later call then fails
		// with a NullPointerException.
		this.wrapped = wrapped;
	}

	/** @see de.elvotec.api.common.content.CoaContentGroup#getAlias() */
	@Override public String getAlias() {
		return wrapped.getAlias();
	}

	/** @see de.elvotec.api.common.content.CoaProperties#getBooleanProperty(String) */
	@Override public boolean getBooleanProperty(String propertyName) {
		return wrapped.getBooleanProperty(propertyName);
	}

	/** @see de.elvotec.api.common.content.CoaContentGroup#getChildren() */
	@Override public Iterator getChildren() {
		// The iterator comes back exactly as the wrapped group returns it. Whatever that iterator
		// allows, such as removal, is allowed here as well, and the children are not wrapped.
		return wrapped.getChildren();
	}

	/** @see de.elvotec.api.common.content.CoaProperties#getDateProperty(String) */
	@Override public Date getDateProperty(String propertyName) {
		return wrapped.getDateProperty(propertyName);
	}

	/** @see de.elvotec.api.common.content.CoaContentGroup#getDefaultCachingTime() */
	@Override public long getDefaultCachingTime() {
		// The value is passed through unchanged; this class applies no unit conversion or default.
		return wrapped.getDefaultCachingTime();
	}

	/** @see de.elvotec.api.common.content.CoaContentGroup#getDescription() */
	@Override public String getDescription() {
		return wrapped.getDescription();
	}

	/** @see de.elvotec.api.common.content.CoaContentGroup#getFetchedTreeDepth() */
	@Override public int getFetchedTreeDepth() {
		// Fetched depth and hasChildrenFetched come straight from the wrapped group, so they
		// describe its loading state, not anything held by the wrapper.
		return wrapped.getFetchedTreeDepth();
	}

	/** @see de.elvotec.api.common.content.CoaContentGroup#getFullTextSearch() */
	@Override public boolean getFullTextSearch() {
		return wrapped.getFullTextSearch();
	}

	/** @see de.elvotec.api.common.content.CoaContentGroup#getInheritEvents() */
	@Override public boolean getInheritEvents() {
		return wrapped.getInheritEvents();
	}

	/** @see de.elvotec.api.common.content.CoaProperties#getIntProperty(String) */
	@Override public int getIntProperty(String propertyName) {
		return wrapped.getIntProperty(propertyName);
	}

	/** @see de.elvotec.api.common.content.CoaProperties#getLongProperty(String) */
	@Override public long getLongProperty(String propertyName) {
		return wrapped.getLongProperty(propertyName);
	}

	/** @see de.elvotec.api.common.content.CoaContentGroup#getName() */
	@Override public String getName() {
		return wrapped.getName();
	}

	/** @see de.elvotec.api.common.content.CoaProperties#getObjectProperty(String) */
	@Override public Object getObjectProperty(String propertyName) {
		// Property reads pass the name through untouched. A missing name or a type mismatch is
		// left entirely to the wrapped group.
		return wrapped.getObjectProperty(propertyName);
	}

	/** @see de.elvotec.api.common.content.CoaContentGroup#getParentGroup() */
	@Override public CoaContentGroup getParentGroup() {
		// The parent is returned unwrapped, so callers reach the raw group from here.
		return wrapped.getParentGroup();
	}

	/** @see de.elvotec.api.common.content.CoaContentGroup#getPath() */
	@Override public String getPath() {
		return wrapped.getPath();
	}

	/** @see de.elvotec.api.common.content.CoaProperties#getStringProperty(String) */
	@Override public String getStringProperty(String propertyName) {
		return wrapped.getStringProperty(propertyName);
	}

	/** @see de.elvotec.api.common.content.CoaProperties#getStringArrayProperty(String) */
	@Override public String[] getStringArrayProperty(String propertyName) {
		return wrapped.getStringArrayProperty(propertyName);
	}

	/** @see de.elvotec.api.common.content.CoaContentGroup#getValidFrom() */
	@Override public long getValidFrom() {
		return wrapped.getValidFrom();
	}

	/** @see de.elvotec.api.common.content.CoaContentGroup#getValidTo() */
	@Override public long getValidTo() {
		return wrapped.getValidTo();
	}

	/** @see de.elvotec.api.common.content.CoaContentGroup#hasChildrenFetched() */
	@Override public boolean hasChildrenFetched() {
		return wrapped.hasChildrenFetched();
	}

	/** @see de.elvotec.api.common.content.CoaContentGroup#setDefaultCachingTime(long) */
	@Override public void setDefaultCachingTime(long defaultCachingTime) {
		// Setters write straight through, so every other holder of the wrapped group sees the new
		// value at once.
		wrapped.setDefaultCachingTime(defaultCachingTime);
	}

	/** @see de.elvotec.api.common.content.CoaContentGroup#setDescription(String) */
	@Override public void setDescription(String description) {
		wrapped.setDescription(description);
	}

	/** @see de.elvotec.api.common.content.CoaContentGroup#setFullTextSearch(boolean) */
	@Override public void setFullTextSearch(boolean fullTextSearch) {
		wrapped.setFullTextSearch(fullTextSearch);
	}

	/** @see de.elvotec.api.common.content.CoaContentGroup#setInheritEvents(boolean) */
	@Override public void setInheritEvents(boolean inheritEvents) {
		wrapped.setInheritEvents(inheritEvents);
	}

	/** @see de.elvotec.api.common.content.CoaContentGroup#setName(String) */
	@Override public void setName(String name) {
		wrapped.setName(name);
	}

	/** @see de.elvotec.api.common.content.CoaProperties#setProperty(String, boolean) */
	@Override public void setProperty(String propertyName, boolean value) {
		// The static type of the argument decides at compile time which overload runs.
		// setProperty("n", 5) goes to the int version and 5L to the long one. An Integer variable
		// goes to the Object version, because a subtype match is found before any unboxing.
		wrapped.setProperty(propertyName, value);
	}

	/** @see de.elvotec.api.common.content.CoaProperties#setProperty(String, java.util.Date) */
	@Override public void setProperty(String propertyName, Date value) {
		wrapped.setProperty(propertyName, value);
	}

	/** @see de.elvotec.api.common.content.CoaProperties#setProperty(String, int) */
	@Override public void setProperty(String propertyName, int value) {
		wrapped.setProperty(propertyName, value);
	}

	/** @see de.elvotec.api.common.content.CoaProperties#setProperty(String, long) */
	@Override public void setProperty(String propertyName, long value) {
		wrapped.setProperty(propertyName, value);
	}

	/** @see de.elvotec.api.common.content.CoaProperties#setProperty(String, Object) */
	@Override public void setProperty(String propertyName, Object value) {
		wrapped.setProperty(propertyName, value);
	}

	/** @see de.elvotec.api.common.content.CoaProperties#setProperty(String, String) */
	@Override public void setProperty(String propertyName, String value) {
		// A bare null value cannot be passed without a cast, because the Date, String and String[]
		// overloads all apply and none is more specific.
		wrapped.setProperty(propertyName, value);
	}

	/** @see de.elvotec.api.common.content.CoaProperties#setProperty(String, String[]) */
	@Override public void setProperty(String propertyName, String[] value) {
		wrapped.setProperty(propertyName, value);
	}

	/** @see de.elvotec.api.common.content.CoaContentGroup#setValidFrom(long) */
	@Override public void setValidFrom(long validFrom) {
		// Valid-from and valid-to are forwarded as separate calls, with no check that one comes
		// before the other.
		wrapped.setValidFrom(validFrom);
	}

	/** @see de.elvotec.api.common.content.CoaContentGroup#setValidTo(long) */
	@Override public void setValidTo(long validTo) {
		wrapped.setValidTo(validTo);
	}
}
