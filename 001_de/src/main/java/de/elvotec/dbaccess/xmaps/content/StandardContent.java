/*
 * Declares a persistent content: metadata properties, references to group, constraints, periods
 * and change info, attribute owners mapped by language tag, and content data per locale string in
 * a localized value set. StandardContentBao creates contents, forces missing owners, data sets and
 * constraints on demand, and prepares a content before it is stored.
 */
package de.elvotec.dbaccess.xmaps.content;

import de.elvotec.dbaccess.fattr.FAttrOwner;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.idea.bb.pam.PamObject;
import de.elvotec.dbaccess.idea.calendar.Period;
import de.elvotec.dbaccess.idea.locale.ContentLocalizedValueSet;
import de.elvotec.dbaccess.xmaps.constraints.Constraints;
import de.elvotec.dbaccess.xmaps.content.group.ContentGroup;
import de.elvotec.idea.bb.event.api.EventContext;
import de.elvotec.idea.bb.event.api.EventObject;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * Persistent content: metadata, attributes per language (FAttrOwner) and content data per locale.
 */
public interface StandardContent extends PamObject, EventObject
{
	/**
	 * calcChangeInfo reports changed metadata when the name, description, type, leasing time,
	 * final status or full-text flag differ.
	 */
	String getName();

	void setName(String value);

	String getDescription();

	void setDescription(String value);

	/**
	 * In checkTypeConsistence, type 2 requires all data to be XmlContentData, type 1 requires
	 * TextContentData, and any other type accepts any data.
	 */
	short getType();

	void setType(short value);

	String getCreator();

	void setCreator(String value);

	String getLastEditor();

	void setLastEditor(String value);

	long getCreationTime();

	void setCreationTime(long value);

	long getLastUpdateTime();

	void setLastUpdateTime(long value);

	long getLeasingTime();

	void setLeasingTime(long value);

	boolean getFinalStatus();

	void setFinalStatus(boolean value);

	boolean getFullText();

	void setFullText(boolean value);

	int getSwapType();

	void setSwapType(int value);

	int getArchiveDepth();

	void setArchiveDepth(int value);

	int getSyncId();

	void setSyncId(int value);

	int getVersion();

	void setVersion(int value);

	/**
	 * addActionComment appends each action comment after one space, or sets it when this is empty,
	 * and also stores it as the action comment.
	 */
	String getVersionComment();

	void setVersionComment(String value);

	int getCacheMode();

	void setCacheMode(int value);

	boolean getNotApplyInheritedEvents();

	void setNotApplyInheritedEvents(boolean value);

	boolean getRequiresValidXsrfToken();

	void setRequiresValidXsrfToken(boolean value);

	boolean getPrepareConstraint4Search();

	void setPrepareConstraint4Search(boolean value);

	/**
	 * beforePersist sets this to the full path each time a content is stored.
	 */
	String getSeindex();

	void setSeindex(String value);

	String getContentDefinitionID();

	void setContentDefinitionID(String value);

	Period getValidityPeriod();

	void setValidityPeriod(Period value);

	boolean getMarker();

	void setMarker(boolean value);

	/**
	 * The Bao sets this to true when data are added, or when deleteData actually removes a
	 * locale's data.
	 */
	boolean getContentDataChanged();

	void setContentDataChanged(boolean value);

	String getActionComment();

	void setActionComment(String value);

	ContentGroup getContentGroup();

	void setContentGroup(ContentGroup value);

	StandardContent getOtherContent();

	void setOtherContent(StandardContent value);

	/**
	 * The Bao's setValidityPeriod writes this property; isScheduled is true while its start lies
	 * after now.
	 */
	Period getAppearance();

	void setAppearance(Period value);

	Constraints getConstraints();

	void setConstraints(Constraints value);

	Attribute getEventDeclarations();

	void setEventDeclarations(Attribute value);

	ContentLocalizedValueSet getLocvalues();

	void setLocvalues(ContentLocalizedValueSet value);

	ContentChangeInfo getContentChangeInfo();

	void setContentChangeInfo(ContentChangeInfo value);

	ContentChangeInfo getArchiveContentChangeInfo();

	void setArchiveContentChangeInfo(ContentChangeInfo value);

	/**
	 * An empty key holds the language independent attributes, and the other keys are locale
	 * strings.
	 */
	FAttrOwner fattrGet(String key);

	FAttrOwner fattrPut(String key, FAttrOwner value);

	FAttrOwner fattrRemove(String key);

	boolean fattrContainsKey(String key);

	int fattrSize();

	boolean fattrIsEmpty();

	void fattrClear();

	Iterator<FAttrOwner> fattrIterator();

	Iterator<String> fattrKeyIterator();

	Iterator<Map.Entry<String, FAttrOwner>> fattrEntryIterator();

	void setLeasingTime(int value);

	ContentData getProcessedContentData();

	void setProcessedContentData(ContentData value);

	String getProcessedScript();

	void setProcessedScript(String value);

	/**
	 * @return for a draft read by a search: true if the content also has a final version (not
	 *         stored)
	 */
	boolean getHasFinal();

	void setHasFinal(boolean value);

	Locale getScriptLocale();

	void setScriptLocale(Locale value);

	Map<Object, Object> getParameterHandlers();

	void setParameterHandlers(Map<Object, Object> value);

	EventContext getEventContext();
}
