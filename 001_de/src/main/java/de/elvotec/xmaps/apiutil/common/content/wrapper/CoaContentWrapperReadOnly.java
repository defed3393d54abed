/*
 * Wraps content so that reads forward to the wrapped instance, while each mutator overridden here
 * throws UnsupportedOperationException with the same message. Reads that return nested objects
 * (content data, the content group and the constraint iterator) pass their results through
 * transformers named for read-only or unmodifiable wrapping. Methods not overridden, such as
 * setPermissions, the constraint factories and setParameterHandlerFactory, still forward to the
 * wrapped content. unmodifiable and TRANSFORMER make the wrapping usable for single items and in
 * iterator pipelines.
 */
package de.elvotec.xmaps.apiutil.common.content.wrapper;

import de.elvotec.api.common.content.CoaContent;
import de.elvotec.api.common.content.CoaContentConstraint;
import de.elvotec.api.common.content.CoaContentData;
import de.elvotec.api.common.content.CoaContentGroup;
import de.elvotec.common.revision.RevisionInfo;

import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.apache.commons.collections.IteratorUtils;

/**
 * CoaContentWrapper to read properties from CoaContent only
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class CoaContentWrapperReadOnly extends CoaContentWrapper {

    /**
     * Message shared by every refused mutator, so callers see one text whichever setter they
     * tried.
     */
    private static final String IS_READONLY = "CoaContent is readonly";

    public CoaContentWrapperReadOnly(InternalCoaContent wrapped) {
        super(wrapped);
    }

    /**
     * Refuses constraint changes up front without calling the wrapped content, so its state stays
     * as it was.
     */
    public void addCoaContentConstraint(CoaContentConstraint constraint) {
        throw new UnsupportedOperationException(IS_READONLY);
    }

    public void deleteAttribute(String path) {
        throw new UnsupportedOperationException(IS_READONLY);
    }

    public void deleteAttributeValues(String path, Locale locale) {
        throw new UnsupportedOperationException(IS_READONLY);
    }

    public void deleteCoaContentConstraint(CoaContentConstraint constraint) {
        throw new UnsupportedOperationException(IS_READONLY);
    }

    public void deleteCoaContentData(Locale locale) {
        throw new UnsupportedOperationException(IS_READONLY);
    }

    /**
     * Builds two layers. unmodifiableIterator makes remove() throw, and transformedIterator passes
     * each element through CoaContentConstraintWrapper.UNMODIFIABLE_TRANSFORMER as it is fetched,
     * so the wrapping happens lazily, one element at a time.
     */
    public Iterator getCoaContentConstraints() {
        return IteratorUtils.transformedIterator(
                IteratorUtils.unmodifiableIterator(super.getCoaContentConstraints()),
                CoaContentConstraintWrapper.UNMODIFIABLE_TRANSFORMER);
    }

    /**
     * Uses the same two layers as getCoaContentConstraints, with each data element passed through
     * CoaContentDataWrapperReadOnly.TRANSFORMER.
     */
    public Iterator getCoaContentDatas() {
        return IteratorUtils.transformedIterator(
                IteratorUtils.unmodifiableIterator(super.getCoaContentDatas()),
                CoaContentDataWrapperReadOnly.TRANSFORMER);
    }

    public void setAttribute(String path, Locale locale, String value) {
        throw new UnsupportedOperationException(IS_READONLY);
    }

    public void setAttribute(String path, Locale locale, String[] values) {
        throw new UnsupportedOperationException(IS_READONLY);
    }

    public void setAttributeFlag(String path, String propertyName, boolean value) {
        throw new UnsupportedOperationException(IS_READONLY);
    }

    public void setCachingTime(long cachingTime) {
        throw new UnsupportedOperationException(IS_READONLY);
    }

    public void setCoaContentGroup(CoaContentGroup group) {
        throw new UnsupportedOperationException(IS_READONLY);
    }

    public void setCreator(String creator) {
        throw new UnsupportedOperationException(IS_READONLY);
    }

    public void setDescription(String description) {
        throw new UnsupportedOperationException(IS_READONLY);
    }

    public void setFullTextSearch(boolean fullTextSearch) {
        throw new UnsupportedOperationException(IS_READONLY);
    }

    public void setInheritEvents(boolean inheritEvents) {
        throw new UnsupportedOperationException(IS_READONLY);
    }

    public void setName(String name) {
        throw new UnsupportedOperationException(IS_READONLY);
    }

    /**
     * The throws clause keeps the interface signature. These overloads always throw
     * UnsupportedOperationException, never IllegalArgumentException.
     */
    public void setProperty(String propertyName, boolean value) throws IllegalArgumentException {
        throw new UnsupportedOperationException(IS_READONLY);
    }

    public void setProperty(String propertyName, Date value) throws IllegalArgumentException {
        throw new UnsupportedOperationException(IS_READONLY);
    }

    public void setProperty(String propertyName, int value) throws IllegalArgumentException {
        throw new UnsupportedOperationException(IS_READONLY);
    }

    public void setProperty(String propertyName, long value) throws IllegalArgumentException {
        throw new UnsupportedOperationException(IS_READONLY);
    }

    public void setProperty(String propertyName, Object value) throws IllegalArgumentException {
        throw new UnsupportedOperationException(IS_READONLY);
    }

    public void setProperty(String propertyName, String value) throws IllegalArgumentException {
        throw new UnsupportedOperationException(IS_READONLY);
    }

    public void setProperty(String propertyName, String[] value) throws IllegalArgumentException {
        throw new UnsupportedOperationException(IS_READONLY);
    }

    public void setStatus(int status) {
        throw new UnsupportedOperationException(IS_READONLY);
    }

    public void setValidFrom(long validFrom) {
        throw new UnsupportedOperationException(IS_READONLY);
    }

    public void setValidTo(long validTo) {
        throw new UnsupportedOperationException(IS_READONLY);
    }

    /**
     * Arguments, including createIfNotExists, reach the wrapped content unchanged. Only the
     * returned data is transformed.
     */
    public CoaContentData getCoaContentData(Locale locale, String localePolicy, boolean createIfNotExists) {
        return (CoaContentData) CoaContentDataWrapperReadOnly.TRANSFORMER.transform(super.getCoaContentData(locale, localePolicy, createIfNotExists));
    }

    /**
     * Passes the group through CoaContentGroupWrapperReadOnly.TRANSFORMER before returning it.
     */
    public CoaContentGroup getCoaContentGroup() {
        return (CoaContentGroup) CoaContentGroupWrapperReadOnly.TRANSFORMER.transform(super.getCoaContentGroup());
    }

    @RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
    public static class Transformer implements org.apache.commons.collections.Transformer {

        /**
         * Applies unmodifiable to each input, so null stays null and a non-CoaContent input fails
         * the cast.
         */
        public Object transform(Object input) {
            CoaContent result = CoaContentWrapperReadOnly.unmodifiable((CoaContent) input);
            return result;
        }
    }

    public static org.apache.commons.collections.Transformer TRANSFORMER = new Transformer();

    /**
     * method to retrieve an unmodifiable CoaContent
     *
     * @param coaContent CoaContent to be wrapped
     * @return CoaContent, or null if coaContent is null
     */
    public static CoaContent unmodifiable(CoaContent coaContent) {
        // Each call creates a new wrapper, so wrapping content that is already read-only adds
        // another layer. The cast requires InternalCoaContent.
        CoaContent result = (coaContent == null) ? null : new CoaContentWrapperReadOnly(((InternalCoaContent) coaContent));
        return result;
    }
}
