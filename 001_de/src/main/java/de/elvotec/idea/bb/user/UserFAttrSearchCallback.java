package de.elvotec.idea.bb.user;

import de.elvotec.db.access.manager.ManagerCallbackAdapter;
import de.elvotec.dbaccess.fattr.FAttrOwner;
import de.elvotec.dbaccess.fattr.FAttrTarget;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.Query;
import de.elvotec.dbaccess.helper.query.FilterImpl;
import de.elvotec.dbaccess.helper.query.filter.FilterVisitor;
import de.elvotec.dbaccess.helper.query.filter.Parameter;
import de.elvotec.dbaccess.helper.query.filter.Variable;
import de.elvotec.dbaccess.idea.bb.attr.Attributes;
import de.elvotec.dbaccess.idea.bb.user.User;
import de.elvotec.idea.bb.attr.AttributeConstants;
import de.elvotec.xmaps.dynament.FieldInfo;
import de.elvotec.xmaps.dynament.TargetIndex;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Callback for listing users by the values of a redundant user structure (the target index of a
 * {@link UserQuery} searching with redundant attributes): the user query of the list operation is
 * narrowed to the users that own a redundant entry of that structure which fulfils all attribute
 * conditions of the query.
 */
public class UserFAttrSearchCallback extends ManagerCallbackAdapter {

    private final UserQuery userQuery;

    public UserFAttrSearchCallback(UserQuery userQuery) {
        this.userQuery = userQuery;
    }

    /**
     * Adds the redundant attribute conditions to the filter of the query; without a target index
     * or conditions the query stays as it is.
     */
    @Override
    public void updateQuery(Query query, int opId, Object... params) {
        TargetIndex index = userQuery.getTargetIndex();
        Map<FieldInfo, UserFAttrsAttributeValue> attributeData = userQuery.getAttributeData();
        // Without an index or conditions the query is left unchanged, so the filter never runs
        // with empty conditions.
        if (index != null && attributeData != null && !attributeData.isEmpty()) {
            // Combined with "and", so the query's existing filter still applies.
            query.setFilter(FilterImpl.and(query.getFilter(), new RedundantAttributesFilter(index, attributeData)));
        }
    }

    /**
     * Holds for a user with a redundant entry of the structure whose fields fulfil all conditions.
     */
    private static class RedundantAttributesFilter extends FilterImpl {

        private static final long serialVersionUID = 1L;

        private final String alias;
        private final Map<FieldInfo, UserFAttrsAttributeValue> conditions;

        RedundantAttributesFilter(TargetIndex index, Map<FieldInfo, UserFAttrsAttributeValue> conditions) {
            this.alias = index.getAlias();
            this.conditions = conditions;
        }

        @Override
        public boolean evaluate(Object candidate, Map<Variable, Object> variables, Map<Parameter, Object> parameters, Continuation next) {
            // The rest of the filter chain runs only for users that match.
            return matches(candidate) && next.apply(variables);
        }

        private boolean matches(Object candidate) {
            // A candidate that is not a User never matches.
            if (!(candidate instanceof User)) {
                return false;
            }
            Attributes attributes = ((User) candidate).getAttributes();
            // A user without attributes, or whose attributes have no owner, never matches.
            FAttrOwner owner = attributes == null ? null : attributes.getAttributes();
            if (owner == null) {
                return false;
            }
            Iterator<FAttrTarget> targets = owner.targetIterator();
            while (targets.hasNext()) {
                FAttrTarget target = targets.next();
                // Only targets of the index's alias count, and one fulfilling target is enough. A
                // null alias matches no user.
                if (alias != null && alias.equals(BAO.FAttrTarget().getAlias(target)) && targetMatches(target)) {
                    return true;
                }
            }
            return false;
        }

        private boolean targetMatches(FAttrTarget target) {
            // All conditions must hold on the same target. Conditions spread over different
            // targets do not match.
            for (Map.Entry<FieldInfo, UserFAttrsAttributeValue> condition : conditions.entrySet()) {
                FieldInfo fieldInfo = condition.getKey();
                // A condition without field info fails the target.
                if (fieldInfo == null) {
                    return false;
                }
                UserFAttrsAttributeValue expected = condition.getValue();
                int cmp;
                boolean contains = false;
                // type 0 holds string values, all others numbers
                if (fieldInfo.getType() == 0) {
                    String value = BAO.FAttrTarget().getStringValue(target, fieldInfo.getFieldId());
                    // A missing string is compared as empty, so it equals an expected empty value.
                    value = value == null ? "" : value;
                    String expectedValue = expected.getValue() == null ? "" : expected.getValue();
                    // The comparison is lexicographic: "10" is less than "9".
                    cmp = value.compareTo(expectedValue);
                    // An empty expected value is contained in every string.
                    contains = value.contains(expectedValue);
                } else {
                    long value = BAO.FAttrTarget().getLongValue(target, fieldInfo.getFieldId());
                    long expectedValue;
                    try {
                        // A null or non-numeric expected value fails this target rather than the
                        // whole query.
                        expectedValue = Long.parseLong(expected.getValue().trim());
                    } catch (RuntimeException e) {
                        return false;
                    }
                    cmp = Long.compare(value, expectedValue);
                    // For numbers, "contains" means equality.
                    contains = cmp == 0;
                }
                // cmp compares the stored value with the expected one, so "gt" holds when the
                // stored value is greater.
                if (!fulfils(expected.getOperator(), cmp, contains)) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Compare operators of {@link AttributeConstants#OPERATOR_LIST}; an unknown operator is
         * taken as equality.
         */
        private static boolean fulfils(String op, int cmp, boolean contains) {
            // A null operator falls through to equality.
            if ("ne".equals(op)) {
                return cmp != 0;
            } else if ("gt".equals(op)) {
                return cmp > 0;
            } else if ("ge".equals(op)) {
                return cmp >= 0;
            } else if ("lt".equals(op)) {
                return cmp < 0;
            } else if ("le".equals(op)) {
                return cmp <= 0;
            } else if ("contains".equals(op)) {
                return contains;
            }
            // AttributeConstants.OP_EQ and others
            return cmp == 0;
        }

        @Override
        public Object acceptVisitor(FilterVisitor visitor, Object param) {
            // no field filter: the conditions are checked on the user object itself
            return null;
        }

        @Override
        public void collectParameters(List<Parameter> result) {
            // no parameters
        }

        @Override
        public String toString() {
            // Lists the alias and the condition fields, not the expected values.
            return "redundantAttributes[" + alias + "]" + conditions.keySet();
        }
    }
}
