/*
 * Implements InternalCoaContent as a pure pass-through. Each method forwards its arguments to the
 * one wrapped instance and returns that instance's result unchanged, with no checks and no state
 * besides the reference. Subclasses in this package override chosen methods either to throw
 * UnsupportedOperationException or to add a second write, and they inherit forwarding for
 * everything else. The getters for the wrapped and real content also forward, so callers get
 * whatever the wrapped instance reports rather than this wrapper.
 */
package de.elvotec.xmaps.apiutil.common.content.wrapper;

import de.elvotec.api.common.content.CoaAttributeConstraint;
import de.elvotec.api.common.content.CoaContentConstraint;
import de.elvotec.api.common.content.CoaContentData;
import de.elvotec.api.common.content.CoaContentGroup;
import de.elvotec.api.common.content.CoaExpressionConstraint;
import de.elvotec.api.common.content.CoaWritableAttributeConstraint;
import de.elvotec.api.common.session.CoaSession;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.xmaps.apiutil.common.content.CoaContentImpl;

import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

/**
 * Default CoaContentWrapper
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class CoaContentWrapper implements InternalCoaContent {

    /**
     * Target of every call, set once in the constructor and never replaced, so a wrapper stays
     * bound to one content for its whole life. Several wrappers may share the same target, and
     * changes made through any of them land in that one object.
     */
    private final InternalCoaContent wrapped;

    /**
     * Stores the reference without a null check, so a null argument is accepted here and only
     * fails with NullPointerException on the first forwarded call.
     */
    public CoaContentWrapper(InternalCoaContent wrapped) {
        this.wrapped = wrapped;
    }

    public void addCoaContentConstraint(CoaContentConstraint constraint) {
        wrapped.addCoaContentConstraint(constraint);
    }

    public CoaAttributeConstraint createCoaAttributeConstraint() {
        return wrapped.createCoaAttributeConstraint();
    }

    public CoaExpressionConstraint createCoaExpressionConstraint() {
        return wrapped.createCoaExpressionConstraint();
    }

    public CoaWritableAttributeConstraint createCoaWritableAttributeConstraint() {
        return wrapped.createCoaWritableAttributeConstraint();
    }

    public String[] getPermissions() {
        return wrapped.getPermissions();
    }

    public void setPermissions(String[] usergroupNames) {
        wrapped.setPermissions(usergroupNames);
    }

    /**
     * Forwards the delete. CoaContentWrapperAttributeProxy calls this through super before it
     * removes the same path from its own parameter handler, so this step runs first.
     */
    public void deleteAttribute(String path) {
        wrapped.deleteAttribute(path);
    }

    public void deleteAttributeValues(String path, Locale locale) {
        wrapped.deleteAttributeValues(path, locale);
    }

    public void deleteCoaContentConstraint(CoaContentConstraint constraint) {
        wrapped.deleteCoaContentConstraint(constraint);
    }

    public void deleteCoaContentData(Locale locale) {
        wrapped.deleteCoaContentData(locale);
    }

    public boolean getAttributeFlag(String path, String propertyName) {
        return wrapped.getAttributeFlag(path, propertyName);
    }

    public Iterator getAttributePaths(String path, boolean recursive) {
        return wrapped.getAttributePaths(path, recursive);
    }

    public String getAttributeValue(String path, Locale locale, String localePolicy) {
        return wrapped.getAttributeValue(path, locale, localePolicy);
    }

    public String getAttributeValue(String path, Locale locale) {
        return wrapped.getAttributeValue(path, locale);
    }

    public String[] getAttributeValues(String path, Locale locale, String localePolicy) {
        return wrapped.getAttributeValues(path, locale, localePolicy);
    }

    public String[] getAttributeValues(String path, Locale locale) {
        return wrapped.getAttributeValues(path, locale);
    }

    public boolean getBooleanProperty(String propertyName) {
        return wrapped.getBooleanProperty(propertyName);
    }

    public long getCachingTime() {
        return wrapped.getCachingTime();
    }

    public Iterator getCoaContentConstraints() {
        return wrapped.getCoaContentConstraints();
    }

    /**
     * createIfNotExists goes to the wrapped content unchanged, so any creation happens there.
     * CoaContentWrapperReadOnly wraps the returned data but passes this argument on as it is.
     */
    public CoaContentData getCoaContentData(Locale locale, String localePolicy, boolean createIfNotExists) {
        return wrapped.getCoaContentData(locale, localePolicy, createIfNotExists);
    }

    /**
     * Hands back the wrapped content's iterator itself, so elements come out of this class without
     * any wrapping. CoaContentWrapperReadOnly overrides this to make the iterator unmodifiable and
     * to transform each element.
     */
    public Iterator<CoaContentData> getCoaContentDatas() {
        return wrapped.getCoaContentDatas();
    }

    public CoaContentGroup getCoaContentGroup() {
        return wrapped.getCoaContentGroup();
    }

    public int getContentType() {
        return wrapped.getContentType();
    }

    public long getCreationTime() {
        return wrapped.getCreationTime();
    }

    public String getCreator() {
        return wrapped.getCreator();
    }

    public Date getDateProperty(String propertyName) {
        return wrapped.getDateProperty(propertyName);
    }

    public String getDescription() {
        return wrapped.getDescription();
    }

    public boolean getFullTextSearch() {
        return wrapped.getFullTextSearch();
    }

    public String getGroupAlias() {
        return wrapped.getGroupAlias();
    }

    public String getGroupName() {
        return wrapped.getGroupName();
    }

    public String getGroupPath() {
        return wrapped.getGroupPath();
    }

    public boolean getInheritEvents() {
        return wrapped.getInheritEvents();
    }

    public int getIntProperty(String propertyName) {
        return wrapped.getIntProperty(propertyName);
    }

    public String getLastEditor() {
        return wrapped.getLastEditor();
    }

    public long getLastEditTime() {
        return wrapped.getLastEditTime();
    }

    public long getLongProperty(String propertyName) {
        return wrapped.getLongProperty(propertyName);
    }

    public String getName() {
        return wrapped.getName();
    }

    public Object getObjectProperty(String propertyName) {
        return wrapped.getObjectProperty(propertyName);
    }

    public String getPath() {
        return wrapped.getPath();
    }

    public int getStatus() {
        return wrapped.getStatus();
    }

    public String getStringProperty(String propertyName) {
        return wrapped.getStringProperty(propertyName);
    }

    public String[] getStringArrayProperty(String propertyName) {
        return wrapped.getStringArrayProperty(propertyName);
    }

    public long getSyncId() {
        return wrapped.getSyncId();
    }

    public long getValidFrom() {
        return wrapped.getValidFrom();
    }

    public long getValidTo() {
        return wrapped.getValidTo();
    }

    public boolean isReleased() {
        return wrapped.isReleased();
    }

    /**
     * Forwards the write as is. The attribute proxy subclass adds a second write of the same value
     * through a parameter handler after this returns.
     */
    public void setAttribute(String path, Locale locale, String value) {
        wrapped.setAttribute(path, locale, value);
    }

    public void setAttribute(String path, Locale locale, String[] values) {
        wrapped.setAttribute(path, locale, values);
    }

    public void setAttributeFlag(String path, String propertyName, boolean value) {
        wrapped.setAttributeFlag(path, propertyName, value);
    }

    public void setCachingTime(long cachingTime) {
        wrapped.setCachingTime(cachingTime);
    }

    public void setCoaContentGroup(CoaContentGroup group) {
        wrapped.setCoaContentGroup(group);
    }

    public void setCreator(String creator) {
        wrapped.setCreator(creator);
    }

    public void setDescription(String description) {
        wrapped.setDescription(description);
    }

    public void setFullTextSearch(boolean fullTextSearch) {
        wrapped.setFullTextSearch(fullTextSearch);
    }

    public void setInheritEvents(boolean inheritEvents) {
        wrapped.setInheritEvents(inheritEvents);
    }

    public void setName(String name) {
        wrapped.setName(name);
    }

    public void setProperty(String propertyName, boolean value) {
        wrapped.setProperty(propertyName, value);
    }

    public void setProperty(String propertyName, Date value) {
        wrapped.setProperty(propertyName, value);
    }

    public void setProperty(String propertyName, int value) {
        wrapped.setProperty(propertyName, value);
    }

    public void setProperty(String propertyName, long value) {
        wrapped.setProperty(propertyName, value);
    }

    public void setProperty(String propertyName, Object value) {
        wrapped.setProperty(propertyName, value);
    }

    public void setProperty(String propertyName, String value) {
        wrapped.setProperty(propertyName, value);
    }

    public void setProperty(String propertyName, String[] value) {
        wrapped.setProperty(propertyName, value);
    }

    public void setStatus(int status) {
        wrapped.setStatus(status);
    }

    public void setValidFrom(long validFrom) {
        wrapped.setValidFrom(validFrom);
    }

    public void setValidTo(long validTo) {
        wrapped.setValidTo(validTo);
    }

    /**
     * Passes the session through, so the check runs with whatever session the caller supplies and
     * the result code comes straight from the wrapped content.
     */
    public int checkCoaContentConstraints(CoaSession session) {
        return wrapped.checkCoaContentConstraints(session);
    }

    /**
     * Replaces the factory on the wrapped content, not on this wrapper.
     * CoaContentWrapperAttributeProxy relies on this in its constructor, so the change is visible
     * to every holder of that wrapped instance.
     */
    public void setParameterHandlerFactory(CoaContentImpl.ParameterHandlerFactory parameterHandlerFactory) {
        wrapped.setParameterHandlerFactory(parameterHandlerFactory);
    }

    /**
     * Returns what the wrapped instance reports rather than this wrapper, so code that needs the
     * underlying implementation can reach past forwarding layers built from this class.
     */
    public CoaContentImpl getWrappedCoaContent() {
        return wrapped.getWrappedCoaContent();
    }

    /**
     * Forwarded like the other getters. CoaContentWrapperAttributeProxy reads this to build
     * parameter handlers on the underlying StandardContent.
     */
    public StandardContent getRealContent() {
        return wrapped.getRealContent();
    }

    public String getProjectId() {
        return wrapped.getProjectId();
    }

    /**
     * Returns the wrapped content's own session. The attribute proxy's handler factory converts it
     * into a real Session before it builds handlers.
     */
    public CoaSession getSession() {
        return wrapped.getSession();
    }

    /**
     * The XSRF requirement is stored on the wrapped content, so setting it here also affects every
     * other wrapper around the same instance.
     */
    @Override
    public void setRequiresValidXsrfToken(boolean requiresValidXsrfToken) {
        wrapped.setRequiresValidXsrfToken(requiresValidXsrfToken);
    }

    @Override
    public boolean getRequiresValidXsrfToken() {
        return wrapped.getRequiresValidXsrfToken();
    }
}
