/*
 * Declares a node of a content group tree. It links to its parent and iterates its children, which
 * may be fetched only to some depth. It also carries named properties of several value types, a
 * default caching time, search and event-inheritance flags, and a validity range.
 */
package de.elvotec.api.common.content;

import java.util.Date;
import java.util.Iterator;

/**
 * A group of contents.
 */
public interface CoaContentGroup {

	String getAlias();

	boolean getBooleanProperty(String propertyName);

	/**
	 * Returns a raw Iterator, so callers cast each element themselves.
	 */
	Iterator getChildren();

	Date getDateProperty(String propertyName);

	long getDefaultCachingTime();

	String getDescription();

	int getFetchedTreeDepth();

	boolean getFullTextSearch();

	boolean getInheritEvents();

	int getIntProperty(String propertyName);

	long getLongProperty(String propertyName);

	String getName();

	Object getObjectProperty(String propertyName);

	CoaContentGroup getParentGroup();

	String getPath();

	String getStringProperty(String propertyName);

	String[] getStringArrayProperty(String propertyName);

	/**
	 * Validity bounds are long values here, while CoaContentFilter uses Date for its valid-from
	 * and valid-to criteria.
	 */
	long getValidFrom();

	long getValidTo();

	boolean hasChildrenFetched();

	void setDefaultCachingTime(long defaultCachingTime);

	void setDescription(String description);

	void setFullTextSearch(boolean fullTextSearch);

	void setInheritEvents(boolean inheritEvents);

	void setName(String name);

	/**
	 * There is one setProperty overload per value type, paired with the typed get...Property
	 * readers above.
	 */
	void setProperty(String propertyName, boolean value);

	void setProperty(String propertyName, Date value);

	void setProperty(String propertyName, int value);

	void setProperty(String propertyName, long value);

	void setProperty(String propertyName, Object value);

	void setProperty(String propertyName, String value);

	void setProperty(String propertyName, String[] value);

	void setValidFrom(long validFrom);

	void setValidTo(long validTo);
}
