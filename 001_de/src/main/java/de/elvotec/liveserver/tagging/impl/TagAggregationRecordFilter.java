package de.elvotec.liveserver.tagging.impl;

import de.elvotec.dbaccess.helper.query.Filter;
import de.elvotec.dbaccess.helper.query.FilterImpl;
import de.elvotec.dbaccess.tagging.TagAggregation;
import de.elvotec.dbaccess.tagging.TagTarget;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Selects aggregation records (counts of tag assignments per aggregation): of a tagging
 * configuration and rule, an aggregation, a time span, qualifying values and a target; with sorting
 * and a maximum number of hits.
 */
public class TagAggregationRecordFilter implements Serializable {
    private static final long serialVersionUID = 1L;

    /** fields of the aggregation */
    private static final int AGGREGATION_CONFIGURATION = 1;
    private static final int AGGREGATION_RULE = 2;
    private static final int AGGREGATION_START = 3;
    private static final int AGGREGATION_END = 4;
    /** fields of the aggregation record */
    private static final int RECORD_QUALIFYING_VALUE = 0;
    private static final int RECORD_AGGREGATION = 6;

    /**
     * What records are sorted by.
     */
    public enum SortedBy {
        TAG,
        ASSIGNMENTS,
        ASSIGNMENT_WEIGHT_SUM,
        ASSIGNMENT_WEIGHT_AVG
    }

    /**
     * Sorting of the records.
     */
    public static class SortInfo implements Serializable {
        private static final long serialVersionUID = 1L;

        public SortedBy sortedBy = SortedBy.TAG;
        public boolean sortedByQualifier;
        public boolean ascending = true;
    }

    private String configuration;
    private String consolidationRule;
    private List<String> qualifyingValues;
    /**
     * -1 means "not set" for timeFrom, timeTo and timeOp, so -1 cannot serve as a real time bound
     * or operator.
     */
    private long timeFrom = -1;
    private long timeTo = -1;
    private int timeOp = -1;
    private long timeOpValue;
    private TagTarget tagTarget;
    private TagAggregation aggregation;
    /**
     * The SortInfo fields are public and the instance is kept as given, so later changes by the
     * caller affect the sorting.
     */
    private SortInfo sortInfo = new SortInfo();
    private int maxHits = -1;
    private boolean singleResult;
    private boolean consolidateTime;

    public void setConfiguration(String configuration) {
        this.configuration = configuration;
    }

    public String getConfiguration() {
        return configuration;
    }

    public void setConsolidationRule(String consolidationRule) {
        this.consolidationRule = consolidationRule;
    }

    public String getConsolidationRule() {
        return consolidationRule;
    }

    /**
     * @param qualifyingValues values separated by ',' or ';'; null or empty for all
     */
    public void setQualifyingValues(String qualifyingValues) {
        // This is reset first so that null or "" clears a list set earlier. For example, "a, b;c"
        // gives [a, b, c], and "a,,b" gives [a, "", b]. A trailing separator adds nothing, since
        // split drops trailing empty strings.
        this.qualifyingValues = null;
        if (qualifyingValues != null && !qualifyingValues.isEmpty()) {
            this.qualifyingValues = new ArrayList<String>();
            for (String value : qualifyingValues.split("[,;]")) {
                this.qualifyingValues.add(value.trim());
            }
        }
    }

    /**
     * Selects the aggregations whose period overlaps from..to.
     */
    public void setTime(long from, long to) {
        this.timeFrom = from;
        this.timeTo = to;
        // A time span and a time operator exclude each other; setting one clears the other.
        this.timeOp = -1;
    }

    /**
     * Selects the aggregations whose period start compares to the time by the operator (a
     * FilterImpl.OP_ constant).
     */
    public void setTimeOp(int op, long time) {
        this.timeOp = op;
        this.timeOpValue = time;
        this.timeFrom = -1;
        this.timeTo = -1;
    }

    public TagTarget getTagTarget() {
        return tagTarget;
    }

    public void setTagTarget(TagTarget tagTarget) {
        this.tagTarget = tagTarget;
    }

    public TagAggregation getAggregation() {
        return aggregation;
    }

    public void setAggregation(TagAggregation aggregation) {
        this.aggregation = aggregation;
    }

    public void setSortInfo(SortInfo sortInfo) {
        // Null restores the default: sorted by tag, ascending, not by qualifier.
        this.sortInfo = sortInfo == null ? new SortInfo() : sortInfo;
    }

    public SortedBy getSortedBy() {
        return sortInfo.sortedBy;
    }

    public boolean getSortedByQualifier() {
        return sortInfo.sortedByQualifier;
    }

    public boolean isAscending() {
        return sortInfo.ascending;
    }

    /**
     * @return the maximum number of records, -1 for all
     */
    public int getMaxHits() {
        return maxHits;
    }

    public void setMaxHits(int maxHits) {
        this.maxHits = maxHits;
    }

    /**
     * @return true if only the latest aggregation is wanted
     */
    public boolean isSingleResult() {
        return singleResult;
    }

    public void setSingleResult(boolean singleResult) {
        this.singleResult = singleResult;
    }

    /**
     * @return true if the records of several periods are added up
     */
    public boolean isConsolidateTime() {
        return consolidateTime;
    }

    public void setConsolidateTime(boolean consolidateTime) {
        this.consolidateTime = consolidateTime;
    }

    /**
     * @return the filter on the aggregations (configuration, rule, time); null for all
     */
    public Filter getAggregationDbFilter() {
        List<Filter> filters = new ArrayList<Filter>();
        if (configuration != null) {
            filters.add(FilterImpl.eq(AGGREGATION_CONFIGURATION, configuration));
        }
        if (consolidationRule != null) {
            filters.add(FilterImpl.eq(AGGREGATION_RULE, consolidationRule));
        }
        // This is an overlap test: period start <= to and period end >= from. Each bound is used
        // as set, so a bound left at -1 is compared as -1.
        if (timeFrom != -1 || timeTo != -1) {
            filters.add(FilterImpl.le(AGGREGATION_START, Long.valueOf(timeTo)));
            filters.add(FilterImpl.ge(AGGREGATION_END, Long.valueOf(timeFrom)));
        }
        // The operator applies to the period start only. For example, op GE with time t keeps
        // periods that start at or after t.
        if (timeOp != -1) {
            filters.add(FilterImpl.op(timeOp, AGGREGATION_START, Long.valueOf(timeOpValue)));
        }
        return FilterImpl.and(filters);
    }

    /**
     * @return the filter on the aggregation records (aggregation, its configuration, rule and time,
     *         qualifying values); null for all. The target is filtered by the caller.
     */
    public Filter getDbFilter() {
        List<Filter> filters = new ArrayList<Filter>();
        // A given aggregation already fixes configuration, rule and period, so those conditions
        // are added only when no aggregation is set.
        if (aggregation != null) {
            filters.add(FilterImpl.eq(RECORD_AGGREGATION, aggregation));
        } else {
            if (configuration != null) {
                // These are the same conditions as in getAggregationDbFilter, reached from the
                // record through its aggregation.
                filters.add(FilterImpl.eq(RECORD_AGGREGATION, AGGREGATION_CONFIGURATION, configuration));
            }
            if (consolidationRule != null) {
                filters.add(FilterImpl.eq(RECORD_AGGREGATION, AGGREGATION_RULE, consolidationRule));
            }
            if (timeFrom != -1 || timeTo != -1) {
                filters.add(FilterImpl.le(RECORD_AGGREGATION, AGGREGATION_START, Long.valueOf(timeTo)));
                filters.add(FilterImpl.ge(RECORD_AGGREGATION, AGGREGATION_END, Long.valueOf(timeFrom)));
            }
            if (timeOp != -1) {
                // op takes a path, so the path from the record to the aggregation start is built
                // explicitly.
                filters.add(FilterImpl.op(timeOp, FilterImpl.path(null, RECORD_AGGREGATION, AGGREGATION_START), Long.valueOf(timeOpValue)));
            }
        }
        // The values are OR-ed, so a record matches if its qualifying value equals any one of
        // them. This group is AND-ed with the other conditions.
        if (qualifyingValues != null) {
            List<Filter> values = new ArrayList<Filter>();
            for (String value : qualifyingValues) {
                values.add(FilterImpl.eq(RECORD_QUALIFYING_VALUE, value));
            }
            filters.add(FilterImpl.or(values));
        }
        return FilterImpl.and(filters);
    }
}
