/*
 * Holds the criteria of one query over tag assignments and targets as a mutable serializable bean.
 * Each property has a plain getter and setter with no checks, so callers set only what they need
 * and leave the rest at the defaults: null references, 0 for assignmentTime and first, and -1 for
 * assignmentTimeOP and maxResults.
 */
package de.elvotec.liveserver.tagging.impl;

import java.io.Serializable;

/**
 * Selects tag assignments and targets: target, tag filter, user (login), uniqueness value, time of
 * assignment (with an operator, -1 for none), statistics constraint, ordering and paging.
 */
public class TagTargetFilterData implements Serializable {
    /**
     * Kept at 1L; changing it makes instances serialized before the change fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Sort order.
     */
    public enum Ordering {
        ASC,
        DESC
    }

    /**
     * Null until set; the setter takes null as well, so a target can be cleared again.
     */
    private BasicTagTarget target;
    /**
     * TagFilter is Serializable itself, so the tag conditions travel along when this object is
     * serialized.
     */
    private TagFilter tagFilter;
    private String login;
    private String uniquenessExpression;
    /**
     * Defaults to 0 and is read together with assignmentTimeOP, not on its own.
     */
    private long assignmentTime;
    /**
     * Starts at -1, so a fresh instance carries no time comparison even though assignmentTime is
     * 0.
     */
    private int assignmentTimeOP = -1;
    /**
     * Null by default, as is tagNameOrdering; the two orderings are separate fields, and either,
     * both or neither may be set.
     */
    private Ordering assignmentTimeOrdering;
    private Ordering tagNameOrdering;
    private String tagAssignmentStatisticsConstraint;
    /**
     * With first at 0 and maxResults at -1, a fresh instance asks for all results from the start;
     * first 20 with maxResults 10 describes at most ten results beginning at index 20.
     */
    private int first;
    private int maxResults = -1;

    public BasicTagTarget getTarget() {
        return target;
    }

    public void setTarget(BasicTagTarget target) {
        this.target = target;
    }

    public TagFilter getTagFilter() {
        return tagFilter;
    }

    public void setTagFilter(TagFilter tagFilter) {
        this.tagFilter = tagFilter;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getUniquenessExpression() {
        return uniquenessExpression;
    }

    public void setUniquenessExpression(String uniquenessExpression) {
        this.uniquenessExpression = uniquenessExpression;
    }

    public long getAssignmentTime() {
        return assignmentTime;
    }

    public void setAssignmentTime(long assignmentTime) {
        this.assignmentTime = assignmentTime;
    }

    /**
     * @return the operator (FilterImpl.OP_ constant) the assignment time is compared with, -1 for none
     */
    public int getAssignmentTimeOP() {
        return assignmentTimeOP;
    }

    /**
     * Any int is accepted; nothing checks it against -1 or the FilterImpl operator constants.
     */
    public void setAssignmentTimeOP(int assignmentTimeOP) {
        this.assignmentTimeOP = assignmentTimeOP;
    }

    public Ordering getAssignmentTimeOrdering() {
        return assignmentTimeOrdering;
    }

    public void setAssignmentTimeOrdering(Ordering assignmentTimeOrdering) {
        this.assignmentTimeOrdering = assignmentTimeOrdering;
    }

    public Ordering getTagNameOrdering() {
        return tagNameOrdering;
    }

    public void setTagNameOrdering(Ordering tagNameOrdering) {
        this.tagNameOrdering = tagNameOrdering;
    }

    public String getTagAssignmentStatisticsConstraint() {
        return tagAssignmentStatisticsConstraint;
    }

    public void setTagAssignmentStatisticsConstraint(String tagAssignmentStatisticsConstraint) {
        this.tagAssignmentStatisticsConstraint = tagAssignmentStatisticsConstraint;
    }

    /**
     * @return the index of the first result
     */
    public int getFirst() {
        return first;
    }

    public void setFirst(int first) {
        this.first = first;
    }

    /**
     * @return the maximum number of results, -1 for all
     */
    public int getMaxResults() {
        return maxResults;
    }

    /**
     * No check here; setting -1 again means all results.
     */
    public void setMaxResults(int maxResults) {
        this.maxResults = maxResults;
    }
}
