/*
 * Implements every CoaContent method by throwing UnsupportedOperationException, giving
 * HollowCoaContent a base in which only its overrides return values. Behind the invocation-handler
 * proxy that exception is the signal to read the full content, so a method left unimplemented here
 * makes the proxy load from the database and repeat the call there instead of failing. Only when
 * that load returns nothing does the exception reach the caller.
 */
package de.elvotec.xmaps.apiutil.common.content.hollow;

import de.elvotec.api.common.content.CoaAttributeConstraint;
import de.elvotec.api.common.content.CoaContent;
import de.elvotec.api.common.content.CoaContentConstraint;
import de.elvotec.api.common.content.CoaContentData;
import de.elvotec.api.common.content.CoaContentGroup;
import de.elvotec.api.common.content.CoaExpressionConstraint;
import de.elvotec.api.common.content.CoaWritableAttributeConstraint;
import de.elvotec.api.common.session.CoaSession;
import de.elvotec.common.revision.RevisionInfo;

import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

/**
 * Class that throws {@link UnsupportedOperationException} for any operation.
 * {@link HollowCoaContent} extends it and overrides the supported methods.
 */
@RevisionInfo(name = "$Name: 16.0.0.687_201612052302 $", revision = "$Revision: 61735 $")
public class UnsupportedHollowCoaContent implements CoaContent {

    /**
     * HollowCoaContent overrides this with the name derived from the path, so it throws only on a
     * bare instance of this class.
     */
    @Override
    public String getName() {
        // The handler tests the exception type, not this message; another exception type would be
        // rethrown to the caller instead of causing a load.
        throw new UnsupportedOperationException("Not supported yet.");
    }


    /**
     * None of the group accessors is overridden, so through the proxy any group lookup starts a
     * database load.
     */
    @Override
    public String getGroupName() {
        throw new UnsupportedOperationException("Not supported yet.");
    }


    @Override
    public String getGroupPath() {
        throw new UnsupportedOperationException("Not supported yet.");
    }


    @Override
    public String getGroupAlias() {
        throw new UnsupportedOperationException("Not supported yet.");
    }


    /**
     * Setters are not overridden either, so through the proxy the first setter loads the content
     * and the change lands on the loaded object, after which the hollow values are not consulted.
     */
    @Override
    public void setName(String name) {
        throw new UnsupportedOperationException("Not supported yet.");
    }


    @Override
    public CoaContentGroup getCoaContentGroup() {
        throw new UnsupportedOperationException("Not supported yet.");
    }


    @Override
    public void setCoaContentGroup(CoaContentGroup group) {
        throw new UnsupportedOperationException("Not supported yet.");
    }


    /**
     * Overridden in HollowCoaContent to return the path given to newInstance unchanged.
     */
    @Override
    public String getPath() {
        throw new UnsupportedOperationException("Not supported yet.");
    }


    /**
     * Constraint factories need a loaded content behind the proxy.
     */
    @Override
    public CoaAttributeConstraint createCoaAttributeConstraint() {
        throw new UnsupportedOperationException("Not supported yet.");
    }


    @Override
    public CoaWritableAttributeConstraint createCoaWritableAttributeConstraint() {
        throw new UnsupportedOperationException("Not supported yet.");
    }


    @Override
    public CoaExpressionConstraint createCoaExpressionConstraint() {
        throw new UnsupportedOperationException("Not supported yet.");
    }


    /**
     * Permissions are not part of the search data and come only from the loaded content.
     */
    @Override
    public String[] getPermissions() {
        throw new UnsupportedOperationException("Not supported yet.");
    }


    @Override
    public void setPermissions(String[] usergroupNames) {
        throw new UnsupportedOperationException("Not supported yet.");
    }


    @Override
    public void addCoaContentConstraint(CoaContentConstraint constraint) {
        throw new UnsupportedOperationException("Not supported yet.");
    }


    @Override
    public void deleteCoaContentConstraint(CoaContentConstraint constraint) {
        throw new UnsupportedOperationException("Not supported yet.");
    }


    @Override
    public Iterator<CoaContentConstraint> getCoaContentConstraints() {
        throw new UnsupportedOperationException("Not supported yet.");
    }


    @Override
    public int checkCoaContentConstraints(CoaSession session) {
        throw new UnsupportedOperationException("Not supported yet.");
    }


    /**
     * Not overridden although HollowCoaContent keeps a collection of attribute paths, so listing
     * paths always reads the full content.
     */
    @Override
    public Iterator<String> getAttributePaths(String path, boolean recursive) {
        throw new UnsupportedOperationException("Not supported yet.");
    }


    @Override
    public void setAttribute(String path, Locale locale, String value) {
        throw new UnsupportedOperationException("Not supported yet.");
    }


    /**
     * Overridden; HollowCoaContent still throws for a locale without a ParameterHandler, or for a
     * null value whose path is outside attributePaths.
     */
    @Override
    public String getAttributeValue(String path, Locale locale) {
        throw new UnsupportedOperationException("Not supported yet.");
    }


    /**
     * The overload with a locale policy is not overridden, so even a pre-filled attribute read
     * this way loads the content.
     */
    @Override
    public String getAttributeValue(String path, Locale locale, String localePolicy) {
        throw new UnsupportedOperationException("Not supported yet.");
    }


    /**
     * Overridden with the same rules as the single-value read, using getParameterValues.
     */
    @Override
    public String[] getAttributeValues(String path, Locale locale) {
        throw new UnsupportedOperationException("Not supported yet.");
    }


    /**
     * Like the single-value overload with a policy, this always leads to a database load through
     * the proxy.
     */
    @Override
    public String[] getAttributeValues(String path, Locale locale, String localePolicy) {
        throw new UnsupportedOperationException("Not supported yet.");
    }


    @Override
    public void setAttribute(String path, Locale locale, String[] values) {
        throw new UnsupportedOperationException("Not supported yet.");
    }


    @Override
    public void deleteAttribute(String path) {
        throw new UnsupportedOperationException("Not supported yet.");
    }


    @Override
    public void deleteAttributeValues(String path, Locale locale) {
        throw new UnsupportedOperationException("Not supported yet.");
    }


    @Override
    public void setAttributeFlag(String path, String propertyName, boolean value) {
        throw new UnsupportedOperationException("Not supported yet.");
    }


    @Override
    public boolean getAttributeFlag(String path, String propertyName) {
        throw new UnsupportedOperationException("Not supported yet.");
    }


    /**
     * Content data per locale exists only on the loaded content.
     */
    @Override
    public CoaContentData getCoaContentData(Locale locale, String localePolicy, boolean createIfNotExists) {
        throw new UnsupportedOperationException("Not supported yet.");
    }


    @Override
    public Iterator<CoaContentData> getCoaContentDatas() {
        throw new UnsupportedOperationException("Not supported yet.");
    }


    @Override
    public void deleteCoaContentData(Locale locale) {
        throw new UnsupportedOperationException("Not supported yet.");
    }


    @Override
    public String getCreator() {
        throw new UnsupportedOperationException("Not supported yet.");
    }


    /**
     * Status, creator and edit metadata are not part of the hollow data.
     */
    @Override
    public int getStatus() {
        throw new UnsupportedOperationException("Not supported yet.");
    }


    @Override
    public void setStatus(int status) {
        throw new UnsupportedOperationException("Not supported yet.");
    }


    @Override
    public boolean isReleased() {
        throw new UnsupportedOperationException("Not supported yet.");
    }


    @Override
    public void setCreator(String creator) {
        throw new UnsupportedOperationException("Not supported yet.");
    }


    @Override
    public void setInheritEvents(boolean inheritEvents) {
        throw new UnsupportedOperationException("Not supported yet.");
    }


    @Override
    public boolean getInheritEvents() {
        throw new UnsupportedOperationException("Not supported yet.");
    }


    /**
     * Caching and validity times come only from the loaded content.
     */
    @Override
    public long getCachingTime() {
        throw new UnsupportedOperationException("Not supported yet.");
    }


    @Override
    public void setCachingTime(long cachingTime) {
        throw new UnsupportedOperationException("Not supported yet.");
    }


    @Override
    public int getContentType() {
        throw new UnsupportedOperationException("Not supported yet.");
    }


    @Override
    public long getCreationTime() {
        throw new UnsupportedOperationException("Not supported yet.");
    }


    @Override
    public String getDescription() {
        throw new UnsupportedOperationException("Not supported yet.");
    }


    @Override
    public void setDescription(String description) {
        throw new UnsupportedOperationException("Not supported yet.");
    }


    @Override
    public boolean getFullTextSearch() {
        throw new UnsupportedOperationException("Not supported yet.");
    }


    @Override
    public void setFullTextSearch(boolean fullTextSearch) {
        throw new UnsupportedOperationException("Not supported yet.");
    }


    @Override
    public long getLastEditTime() {
        throw new UnsupportedOperationException("Not supported yet.");
    }


    @Override
    public String getLastEditor() {
        throw new UnsupportedOperationException("Not supported yet.");
    }


    @Override
    public long getValidFrom() {
        throw new UnsupportedOperationException("Not supported yet.");
    }


    @Override
    public void setValidFrom(long validFrom) {
        throw new UnsupportedOperationException("Not supported yet.");
    }


    @Override
    public long getValidTo() {
        throw new UnsupportedOperationException("Not supported yet.");
    }


    @Override
    public void setValidTo(long validTo) {
        throw new UnsupportedOperationException("Not supported yet.");
    }


    @Override
    public long getSyncId() {
        throw new UnsupportedOperationException("Not supported yet.");
    }


    /**
     * Overridden to return the project id passed to newInstance.
     */
    @Override
    public String getProjectId() {
        throw new UnsupportedOperationException("Not supported yet.");
    }


    /**
     * Not overridden, so reading or setting this flag through the proxy loads the content.
     */
    @Override
    public boolean getRequiresValidXsrfToken() {
        throw new UnsupportedOperationException("Not supported yet.");
    }


    @Override
    public void setRequiresValidXsrfToken(boolean requiresValidXsrfToken) {
        throw new UnsupportedOperationException("Not supported yet.");
    }


    /**
     * The declared IllegalArgumentException is never thrown here; every property name, known or
     * not, gets UnsupportedOperationException, so the proxy loads the content before checking it.
     */
    @Override
    public void setProperty(String propertyName, int value) throws IllegalArgumentException {
        throw new UnsupportedOperationException("Not supported yet.");
    }


    @Override
    public void setProperty(String propertyName, Date value) throws IllegalArgumentException {
        throw new UnsupportedOperationException("Not supported yet.");
    }


    @Override
    public void setProperty(String propertyName, String value) throws IllegalArgumentException {
        throw new UnsupportedOperationException("Not supported yet.");
    }


    @Override
    public void setProperty(String propertyName, String[] value) throws IllegalArgumentException {
        throw new UnsupportedOperationException("Not supported yet.");
    }


    @Override
    public void setProperty(String propertyName, boolean value) throws IllegalArgumentException {
        throw new UnsupportedOperationException("Not supported yet.");
    }


    @Override
    public void setProperty(String propertyName, long value) throws IllegalArgumentException {
        throw new UnsupportedOperationException("Not supported yet.");
    }


    @Override
    public void setProperty(String propertyName, Object value) throws IllegalArgumentException {
        throw new UnsupportedOperationException("Not supported yet.");
    }


    /**
     * Typed property reads, like the writes above, are answered only by the loaded content.
     */
    @Override
    public int getIntProperty(String propertyName) throws IllegalArgumentException {
        throw new UnsupportedOperationException("Not supported yet.");
    }


    @Override
    public Date getDateProperty(String propertyName) throws IllegalArgumentException {
        throw new UnsupportedOperationException("Not supported yet.");
    }


    @Override
    public String getStringProperty(String propertyName) throws IllegalArgumentException {
        throw new UnsupportedOperationException("Not supported yet.");
    }


    @Override
    public String[] getStringArrayProperty(String propertyName) throws IllegalArgumentException {
        throw new UnsupportedOperationException("Not supported yet.");
    }


    @Override
    public boolean getBooleanProperty(String propertyName) throws IllegalArgumentException {
        throw new UnsupportedOperationException("Not supported yet.");
    }


    @Override
    public long getLongProperty(String propertyName) throws IllegalArgumentException {
        throw new UnsupportedOperationException("Not supported yet.");
    }


    /**
     * Last of the property accessors; like all others here, it reaches the caller only when the
     * proxy cannot load the content.
     */
    @Override
    public Object getObjectProperty(String propertyName) throws IllegalArgumentException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

}
