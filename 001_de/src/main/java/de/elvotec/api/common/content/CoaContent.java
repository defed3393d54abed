/*
 * Describes a content of the public API and its editable state: name, description, group,
 * permissions by user group names, typed properties by name, validity and caching times, status,
 * and attributes addressed by path with values per locale. Attribute reads can take a locale
 * policy next to the locale, and getCoaContentData can be told to create the data of a locale that
 * has none. Constraints are created through the factory methods and attached with
 * addCoaContentConstraint. checkCoaContentConstraints then checks them for a session.
 */
package de.elvotec.api.common.content;

import de.elvotec.api.common.session.CoaSession;

import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

/**
 * A content as the public API sees it: name, group, properties, attributes per locale,
 * its data per locale and the constraints that guard it.
 */
public interface CoaContent {

	void addCoaContentConstraint(CoaContentConstraint constraint);

	CoaAttributeConstraint createCoaAttributeConstraint();

	CoaExpressionConstraint createCoaExpressionConstraint();

	CoaWritableAttributeConstraint createCoaWritableAttributeConstraint();

	String[] getPermissions();

	/**
	 * Takes user group names, the same form getPermissions returns.
	 */
	void setPermissions(String[] usergroupNames);

	void deleteAttribute(String path);

	void deleteAttributeValues(String path, Locale locale);

	void deleteCoaContentConstraint(CoaContentConstraint constraint);

	void deleteCoaContentData(Locale locale);

	boolean getAttributeFlag(String path, String propertyName);

	Iterator getAttributePaths(String path, boolean recursive);

	/**
	 * The form with localePolicy passes a policy along with the locale, while the two-argument
	 * forms leave the policy out.
	 */
	String getAttributeValue(String path, Locale locale, String localePolicy);

	String getAttributeValue(String path, Locale locale);

	String[] getAttributeValues(String path, Locale locale, String localePolicy);

	String[] getAttributeValues(String path, Locale locale);

	boolean getBooleanProperty(String propertyName);

	long getCachingTime();

	Iterator getCoaContentConstraints();

	/**
	 * createIfNotExists tells the content to create the data for the locale when it does not exist
	 * yet.
	 */
	CoaContentData getCoaContentData(Locale locale, String localePolicy, boolean createIfNotExists);

	Iterator<CoaContentData> getCoaContentDatas();

	CoaContentGroup getCoaContentGroup();

	int getContentType();

	long getCreationTime();

	String getCreator();

	Date getDateProperty(String propertyName);

	String getDescription();

	boolean getFullTextSearch();

	String getGroupAlias();

	String getGroupName();

	String getGroupPath();

	boolean getInheritEvents();

	int getIntProperty(String propertyName);

	String getLastEditor();

	long getLastEditTime();

	long getLongProperty(String propertyName);

	String getName();

	Object getObjectProperty(String propertyName);

	String getPath();

	int getStatus();

	String getStringProperty(String propertyName);

	String[] getStringArrayProperty(String propertyName);

	long getSyncId();

	long getValidFrom();

	long getValidTo();

	boolean isReleased();

	/**
	 * Values are set per path and locale. The array form sets several values at once, which
	 * getAttributeValues reads back.
	 */
	void setAttribute(String path, Locale locale, String value);

	void setAttribute(String path, Locale locale, String[] values);

	void setAttributeFlag(String path, String propertyName, boolean value);

	void setCachingTime(long cachingTime);

	void setCoaContentGroup(CoaContentGroup group);

	void setCreator(String creator);

	void setDescription(String description);

	void setFullTextSearch(boolean fullTextSearch);

	void setInheritEvents(boolean inheritEvents);

	void setName(String name);

	/**
	 * setProperty is overloaded by value type and pairs with the typed getters such as
	 * getBooleanProperty, getIntProperty and getDateProperty for the same property name.
	 */
	void setProperty(String propertyName, boolean value);

	void setProperty(String propertyName, Date value);

	void setProperty(String propertyName, int value);

	void setProperty(String propertyName, long value);

	void setProperty(String propertyName, Object value);

	void setProperty(String propertyName, String value);

	void setProperty(String propertyName, String[] value);

	void setStatus(int status);

	/**
	 * Validity bounds are longs, like the creation and last edit times.
	 */
	void setValidFrom(long validFrom);

	void setValidTo(long validTo);

	/**
	 * Returns an int, like CoaContentConstraint.check, which returns 0 when the session passes a
	 * constraint.
	 */
	int checkCoaContentConstraints(CoaSession session);

	String getProjectId();

	/**
	 * Flags whether a valid XSRF token is required for this content. getRequiresValidXsrfToken
	 * reads the flag back.
	 */
	void setRequiresValidXsrfToken(boolean requiresValidXsrfToken);

	boolean getRequiresValidXsrfToken();
}
