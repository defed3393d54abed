package de.elvotec.liveserver.tagging.impl;

import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.xmaps.constraints.ExpressionConstraint;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.liveserver.parameterhandler.SubTreeParameterHandler;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A rule of a tagging configuration that counts tag assignments: per tag or per target, in time
 * periods ({@link TimePattern}), split by the values of some attributes, for assignments that meet
 * a constraint.
 * <p/>
 * Read from the registry: name (the key of the rule), "description", "active", "aggregation_type"
 * (TAG or TARGET), "constraint", "no_multi_count", "manual_edit", "last_active", "last_change", "last_reset",
 * "attributes.&lt;n&gt;.source" / ".path", and per time unit "time_patterns.&lt;unit&gt;.active" /
 * ".count".
 */
public class TagAggregationRule implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * What is counted; stored by id.
     */
    public enum AggregationType {
        TAG(0),
        TARGET(1);

        private final int id;

        AggregationType(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }

        /**
         * @return the type of the id, TAG for an unknown id
         */
        public static AggregationType valueOf(int id) {
            for (AggregationType type : values()) {
                if (type.id == id) {
                    return type;
                }
            }
            return TAG;
        }
    }

    /**
     * An attribute whose values split the counts.
     */
    public static class AttributeRef implements Serializable {
        private static final long serialVersionUID = 1L;

        private final String source;
        private final String path;

        public AttributeRef(String source, String path) {
            this.source = source;
            this.path = path;
        }

        /**
         * @return the name of the source, e.g. "user"
         */
        public String getSource() {
            return source;
        }

        public String getPath() {
            return path;
        }
    }

    private String name;
    private String description;
    private boolean active;
    private AggregationType aggregationType = AggregationType.TAG;
    private String constraint;
    /**
     * Not serialized, so after deserialization it is null and is compiled again on the next
     * getCompiledConstraint call.
     */
    private transient ExpressionConstraint compiledConstraint;
    private boolean noMultiCount;
    private boolean manualEdit;
    private long lastActive;
    private long lastChange;
    private long lastReset;
    private final List<AttributeRef> attributes = new ArrayList<AttributeRef>();
    private final List<TimePattern> timePatterns = new ArrayList<TimePattern>();

    public void fromParameterHandler(ParameterHandler handler) {
        name = handler.getParameter("name");
        // Without a "name" parameter, the name is the last dot-separated part of the subtree
        // prefix; for example, "tagging.rules.popular" gives "popular". A prefix without a dot is
        // used whole. Other handler types leave the name null or empty.
        if ((name == null || name.isEmpty()) && handler instanceof SubTreeParameterHandler) {
            String prefix = ((SubTreeParameterHandler) handler).getPrefix();
            name = prefix.substring(prefix.lastIndexOf('.') + 1);
        }
        description = handler.getParameter("description");
        // A flag is true for "true" in any case or for "1"; anything else, including a missing
        // value, is false.
        active = Boolean.parseBoolean(handler.getParameter("active")) || "1".equals(handler.getParameter("active"));
        String type = handler.getParameter("aggregation_type");
        // This accepts the type name in any case or its id "1"; anything else, including a missing
        // value, gives TAG.
        aggregationType = "TARGET".equalsIgnoreCase(type) || "1".equals(type) ? AggregationType.TARGET : AggregationType.TAG;
        constraint = handler.getParameter("constraint");
        // The cached compiled form is dropped so the new constraint text is compiled on next use.
        compiledConstraint = null;
        noMultiCount = Boolean.parseBoolean(handler.getParameter("no_multi_count")) || "1".equals(handler.getParameter("no_multi_count"));
        manualEdit = Boolean.parseBoolean(handler.getParameter("manual_edit")) || "1".equals(handler.getParameter("manual_edit"));
        lastActive = toLong(handler.getParameter("last_active"));
        lastChange = toLong(handler.getParameter("last_change"));
        lastReset = toLong(handler.getParameter("last_reset"));
        // Both lists are cleared so that a repeated call replaces the previous settings rather
        // than adding to them.
        attributes.clear();
        for (String child : handler.getChildren("attributes")) {
            String path = handler.getParameter("attributes." + child + ".path");
            // An attribute without a path is skipped, while its source may be missing (null).
            if (path != null && !path.isEmpty()) {
                attributes.add(new AttributeRef(handler.getParameter("attributes." + child + ".source"), path));
            }
        }
        timePatterns.clear();
        for (TimePattern.TimeUnit unit : TimePattern.TimeUnit.values()) {
            // For example, unit EVER reads "time_patterns.ever.active" and
            // "time_patterns.ever.count".
            String key = "time_patterns." + unit.name().toLowerCase(java.util.Locale.ENGLISH);
            String unitActive = handler.getParameter(key + ".active");
            // A unit is included only if its ".active" key exists. An inactive pattern is still
            // kept, and a missing or non-numeric count becomes 0.
            if (unitActive != null) {
                timePatterns.add(new TimePattern(Boolean.parseBoolean(unitActive) || "1".equals(unitActive), unit,
                        (int) toLong(handler.getParameter(key + ".count"))));
            }
        }
        // A rule with no configured unit counts over all time, through one active EVER pattern
        // with count 0.
        if (timePatterns.isEmpty()) {
            timePatterns.add(new TimePattern(true, TimePattern.TimeUnit.EVER, 0));
        }
    }

    private static long toLong(String value) {
        try {
            // Null, empty, blank or non-numeric input gives 0. For example, " 42 " gives 42 and
            // "4x" gives 0.
            return value == null || value.isEmpty() ? 0L : Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public boolean getActive() {
        return active;
    }

    public AggregationType getAggregationType() {
        return aggregationType;
    }

    public String getConstraint() {
        return constraint;
    }

    /**
     * @return the constraint as expression constraint, or null if the rule has none
     */
    public ExpressionConstraint getCompiledConstraint() {
        // The constraint is compiled on first use and cached. A null or blank constraint yields
        // null every time.
        if (compiledConstraint == null && constraint != null && !constraint.trim().isEmpty()) {
            ExpressionConstraint result = BAO.ExpressionConstraint().newExpressionConstraint();
            BAO.ExpressionConstraint().setExpression(result, constraint);
            compiledConstraint = result;
        }
        return compiledConstraint;
    }

    /**
     * @return true if a user's repeated assignments are counted once
     */
    public boolean getNoMultiCount() {
        return noMultiCount;
    }

    /**
     * @return true if the counts of the rule may be edited by hand
     */
    public boolean isManualEdit() {
        return manualEdit;
    }

    public long getLastActive() {
        return lastActive;
    }

    public long getLastChange() {
        return lastChange;
    }

    public long getLastReset() {
        return lastReset;
    }

    public List<AttributeRef> getAttributes() {
        // These are read-only views, so they reflect later fromParameterHandler calls.
        return Collections.unmodifiableList(attributes);
    }

    public List<TimePattern> getTimePatterns() {
        return Collections.unmodifiableList(timePatterns);
    }

    /**
     * @return the pattern of the unit, or null
     */
    public TimePattern getTimePattern(TimePattern.TimeUnit unit) {
        // fromParameterHandler adds at most one pattern per unit, so the first match is the only
        // one.
        for (TimePattern pattern : timePatterns) {
            if (pattern.getTimeUnit() == unit) {
                return pattern;
            }
        }
        return null;
    }
}
