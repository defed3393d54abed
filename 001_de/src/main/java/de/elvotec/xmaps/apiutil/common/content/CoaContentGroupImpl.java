package de.elvotec.xmaps.apiutil.common.content;

import de.elvotec.api.common.content.CoaContentGroup;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.xmaps.content.group.ContentGroup;
import de.elvotec.idea.util.PrefixPropertyHandler;

import java.util.Collections;
import java.util.Iterator;

/**
 * CoaContentGroupImpl represents a {@link ContentGroup} within the DOM API.
 *
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class CoaContentGroupImpl extends PrefixPropertyHandler implements CoaContentGroup {
    private ContentGroup group;
    /**
     * 0 means no subtree was fetched; -1 is passed unchanged from parent to child.
     */
    private int fetchTreeDepth;

    public CoaContentGroupImpl(ContentGroup contentGroup) {
        super(CoaContentGroup.class, Collections.EMPTY_SET);
        this.group = contentGroup;
    }

    public ContentGroup getContentGroup() {
        return group;
    }

    /**
     * Returns the name of this content group object.
     *
     * @return this object's name
     */
    public String getName() {
        return group.getName();
    }

    /**
     * Returns the parent group of this content group instance, wrapped in a
     * new {@link CoaContentGroupImpl}.
     *
     * @return Parent content group of this content group
     */
    public CoaContentGroup getParentGroup() {
        // A new wrapper is created on every call, and its fetched tree depth starts at 0.
        return new CoaContentGroupImpl(group.getParent());
    }

    /**
     * Returns the child groups of this content group;
     * this iterator is empty if the tree structure of this content group
     * instance was not fetched, or if the group has no child groups.
     * Each child's fetched tree depth is one less than this group's, unless
     * it is -1.
     *
     * @return Iterator over child groups (may be empty)
     * @see CoaContentGroup#getFetchedTreeDepth()
     */
    public Iterator<CoaContentGroup> getChildren() {
        Iterator<CoaContentGroup> result = java.util.Collections.<CoaContentGroup>emptyList().iterator();
        // With a fetched depth of 0 the children are never iterated, even if the underlying group
        // has child groups.
        if (hasChildrenFetched()) {
            result = new Iterator<CoaContentGroup>() {
                private Iterator<ContentGroup> childIterator = group.childGroupsIterator();

                public boolean hasNext() {
                    return childIterator.hasNext();
                }


                public CoaContentGroup next() {
                    ContentGroup childGroup = childIterator.next();
                    CoaContentGroupImpl coaChildGroup = new CoaContentGroupImpl(childGroup);
                    // Each child's depth is one level less than its parent's, and -1 is passed
                    // down unchanged; for example, depth 2 gives children 1 and grandchildren 0,
                    // and the grandchildren then report no children.
                    coaChildGroup.fetchTreeDepth = fetchTreeDepth == -1 ? fetchTreeDepth : fetchTreeDepth - 1;
                    return coaChildGroup;
                }

                // The view is read-only, so removing a child through this iterator is not
                // supported.
                public void remove() {
                    throw new UnsupportedOperationException();
                }
            };
        }
        return result;
    }

    /**
     * Obtains the fetch depth for tree structure fetch.
     *
     * @return The number of levels fetched below this group
     * @see CoaContentGroup#getChildren()
     */
    public int getFetchedTreeDepth() {
        return fetchTreeDepth;
    }

    /**
     * Returns the flag indicating whether a full or partial content group tree
     * has been read, i.e. whether the fetched tree depth is not 0.
     *
     * @return True if a full or partial group tree structure has been read
     * @see CoaContentGroup#getFetchedTreeDepth()
     */
    public boolean hasChildrenFetched() {
        // Any non-zero depth counts as fetched, which includes -1 and other negative values.
        return fetchTreeDepth != 0;
    }

    /**
     * Returns the path of this content group.
     *
     * @return The path of this content group
     */
    public String getPath() {
        return group.getPath();
    }

    /**
     * Sets this content group's name.
     */
    public void setName(String name) {
        group.setName(name);
    }

    /**
     * Returns whether event inheritance is enabled for this group.
     *
     * @return state of event inheritance
     */
    public boolean getInheritEvents() {
        // The stored flag means "do not apply", so it is inverted on both read and write.
        return !group.getNotApplyInheritedEvents();
    }

    /**
     * Defines whether event inheritance is to be enabled for this group.
     *
     * @param applyInheritedEvents enables or disables event inheritance
     */
    public void setInheritEvents(boolean applyInheritedEvents) {
        group.setNotApplyInheritedEvents(!applyInheritedEvents);
    }

    /**
     * Returns whether full text search is enabled for this group.
     *
     * @return true if full text search is enabled
     */
    public boolean getFullTextSearch() {
        return group.getFullText();
    }

    /**
     * Defines whether full text search is to be enabled for this group.
     *
     * @param fullTextSearch disables or enables full text search
     */
    public void setFullTextSearch(boolean fullTextSearch) {
        group.setFullText(fullTextSearch);
    }

    /**
     * Gets the default value for the 'leasing time' attribute for objects
     * belonging to this group.
     *
     * @return The value of the default leasing time
     */
    public long getDefaultCachingTime() {
        return group.getLeasingTime();
    }

    /**
     * Sets a default value for the 'leasing time' attribute for objects
     * belonging to this group.
     *
     * @param defaultCachingTime Default leasing time for this group
     */
    public void setDefaultCachingTime(long defaultCachingTime) {
        group.setLeasingTime(defaultCachingTime);
    }

    /**
     * Gets the default value for the 'valid from' attribute for objects
     * belonging to this group, taken from the group's validity period.
     *
     * @return The value of the default 'valid from' time
     */
    public long getValidFrom() {
        return group.getValidityPeriod().getDateFrom();
    }

    /**
     * Sets a default value for the 'valid from' attribute for objects
     * belonging to this group in the group's validity period.
     *
     * @param validFrom Default valid from date for this group
     */
    public void setValidFrom(long validFrom) {
        // Writes go straight into the group's validity period object; nothing is saved until the
        // group is updated through the controller.
        group.getValidityPeriod().setDateFrom(validFrom);
    }

    /**
     * Gets the default value for the 'valid to' attribute for objects
     * belonging to this group, taken from the group's validity period.
     *
     * @return The value of the default 'valid to' time
     */
    public long getValidTo() {
        return group.getValidityPeriod().getDateTo();
    }

    /**
     * Sets a default value for the 'valid to' attribute for objects belonging
     * to this group in the group's validity period.
     *
     * @param validTo Default valid to date for this group
     */
    public void setValidTo(long validTo) {
        group.getValidityPeriod().setDateTo(validTo);
    }

    void setFetchTreeDepth(int fetchTreeDepth) {
        this.fetchTreeDepth = fetchTreeDepth;
    }

    public String getDescription() {
        return group.getDescription();
    }

    public void setDescription(String description) {
        group.setDescription(description);
    }

    public String getAlias() {
        return group.getAlias();
    }
}
