/*
 * Turns a parsed constraint expression tree into a database filter and wraps it in a query, either
 * against a target index's own table or against the generic content table when no index is given.
 * The class is a visitor: and/or nodes push a fresh OpData, relational leaves append filters to
 * the current OpData, and each closing conditional folds its children into one filter for its
 * parent. Setters must run before visiting, and createQuery must run after it, because the OR
 * check and the combined filter both rely on state gathered during the visit.
 */
package de.elvotec.xmaps.dynament;

import com.weldero.deliveryserver.searchservice.base.DeliveryServerAgent;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.Query;
import de.elvotec.dbaccess.helper.QueryImpl;
import de.elvotec.dbaccess.helper.query.Filter;
import de.elvotec.dbaccess.helper.query.FilterImpl;
import de.elvotec.dbaccess.helper.query.filter.Field;
import de.elvotec.dbaccess.helper.query.filter.FieldRef;
import de.elvotec.dbaccess.helper.query.filter.Navigate;
import de.elvotec.dbaccess.helper.query.filter.Variable;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.xmaps.constraints.ConstraintsEvaluationContextImpl;
import de.elvotec.xmaps.constraints.expressions.ConditionalExpression;
import de.elvotec.xmaps.constraints.expressions.Expression;
import de.elvotec.xmaps.constraints.expressions.ExpressionVisitorAdapter;
import de.elvotec.xmaps.constraints.expressions.RelationalExpression;
import de.elvotec.xmaps.constraints.expressions.ValueExpression;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

@RevisionInfo(revision = "$Revision: 67707 $", name = "$Name: 16.0.0.687_201612052302 $")
public class FilterCreator extends ExpressionVisitorAdapter {
    /**
     * Initial value for the expanded values in visitRelationalExpression; every path overwrites it
     * before use.
     */
    private static final String[] EMPTY_STRING_ARRAY = new String[0];

    /**
     * Collects the filters produced inside one conditional node and joins them with that node's
     * operation id; id -1 marks the root, which holds the final result.
     */
    @RevisionInfo(revision = "$Revision: 67707 $", name = "$Name: 16.0.0.687_201612052302 $")
    private class OpData {

        /**
         * Either -1 for the root or the id passed to visitConditionalExpression.
         */
        private final int op;
        private final List<Filter> filters = new LinkedList<>();

        public OpData(int op) {
            this.op = op;
        }

        /**
         * For the root, the first collected filter is the result, and null is returned when
         * nothing was visited; otherwise every collected filter becomes one operand of
         * FilterImpl.op.
         */
        public Filter getFilter() {
            Filter result = null;
            if (op == -1) {
                if (!filters.isEmpty()) {
                    // if there are more than one, then only return the first
                    // and ignore the others
                    result = filters.iterator().next();
                }
            } else {
                // The array is typed as FilterImpl, so every collected filter must be a FilterImpl
                // instance or toArray throws ArrayStoreException.
                result = FilterImpl.op(op, filters.toArray(new FilterImpl[filters.size()]));
            }
            return result;
        }

        public int getOp() {
            return op;
        }

        public List<Filter> getFilters() {
            return filters;
        }

        /**
         * Two OpData are equal when their op ids match and their filter lists are equal element by
         * element.
         */
        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (!(o instanceof OpData)) {
                return false;
            }
            OpData other = (OpData) o;
            // The reverse canEqual check lets a subclass that overrides canEqual refuse equality
            // with a plain OpData, which keeps equals symmetric.
            if (!other.canEqual(this)) {
                return false;
            }
            if (getOp() != other.getOp()) {
                return false;
            }
            Object thisFilters = getFilters();
            Object otherFilters = other.getFilters();
            if (thisFilters == null ? otherFilters != null : !thisFilters.equals(otherFilters)) {
                return false;
            }
            return true;
        }

        protected boolean canEqual(Object other) {
            return other instanceof OpData;
        }

        /**
         * Built from the same two values as equals with multiplier 59, and 43 stands in for a null
         * list, so equal objects hash alike.
         */
        @Override
        public int hashCode() {
            int result = 1;
            result = result * 59 + getOp();
            Object filterList = getFilters();
            result = result * 59 + (filterList == null ? 43 : filterList.hashCode());
            return result;
        }

        @Override
        public String toString() {
            return "FilterCreator.OpData(op=" + getOp() + ", filters=" + getFilters() + ")";
        }
    }
    /**
     * Supplies the inline function parser that expands value references in
     * visitRelationalExpression.
     */
    private ConstraintsEvaluationContextImpl context;
    /**
     * When null, the generic content table is queried and every attribute is treated as having no
     * index field.
     */
    private TargetIndex targetIndex;
    /**
     * The OpData currently receiving filters; visitConditionalExpression swaps it for the duration
     * of a subtree.
     */
    private OpData opData = new OpData(-1);
    private boolean handleOldUserPatternSyntax;
    private boolean tagAssignmentStatisticsFilterMode;
    /**
     * Used only to parse timestamp values through DeliveryServerAgent.guessLong.
     */
    private Locale locale;
    /**
     * Caller-supplied list that createQuery appends attribute paths to, so the caller sees which
     * attributes came back as projections.
     */
    private List<String> redundantAttributes;
    /**
     * Set once any OR node is visited and never cleared, so one FilterCreator serves a single
     * expression.
     */
    private boolean hasOrCondition;
    /**
     * Names of relational attributes that had no field in the target index, checked by createQuery
     * when an OR was seen.
     */
    private Set<String> attributesWithoutIndex = new HashSet<>();

    /**
     * Starts in normal mode with no redundant attributes; call
     * setTagAssignmentStatisticsFilterMode or setRedundantAttributes before visiting to change
     * either.
     */
    public FilterCreator(ConstraintsEvaluationContextImpl context, TargetIndex targetIndex, Locale locale, boolean handleOldUserPatternSyntax) {
        this.context = context;
        this.targetIndex = targetIndex;
        this.handleOldUserPatternSyntax = handleOldUserPatternSyntax;
        this.locale = locale;
        this.tagAssignmentStatisticsFilterMode = false;
        this.redundantAttributes = Collections.emptyList();
    }

    /**
     * True only when a target index exists and defines a field for the attribute, meaning
     * addOrdering can sort in the database.
     */
    public boolean databaseOrder(String orderAttribute) {
        boolean result = false;
        if (targetIndex != null) {
            result = targetIndex.getFieldInfo(orderAttribute) != null;
        }
        return result;
    }

    public void setRedundantAttributes(List<String> redundantAttributes) {
        this.redundantAttributes = redundantAttributes;
    }

    /**
     * Expects the expression to have been visited first: the visited filter is and-combined with
     * the caller's filter and the OR check reads the attributes collected during the visit.
     */
    public Query createQuery(Filter filter, String orderAttribute, boolean ascending) {
        QueryImpl result;
        if (targetIndex != null) {
            // Projections navigate from Field(0) here, while the else branch starts at Field(2)
            // directly on the table it queries.
            result = new QueryImpl(targetIndex.getTargetDaoClassId());
            // define the projections: contentid, objectid, locationid
            result.setProjection(new Navigate(new Field(0), new Field(2)), false);
            result.addProjection(new Navigate(new FieldRef[]{new Field(0), new Field(2), new Field(10)}));
            result.addProjection(new Navigate(new FieldRef[]{new Field(0), new Field(2), new Field(36), new Field(4)}));
            // add redundant fields
            if (redundantAttributes != null) {
                // Each single-valued index field is projected and its path recorded, so for fields
                // "a" and "b" both are added as projections and appended to redundantAttributes.
                for (FieldInfo fieldInfo : targetIndex.attributesIterator()) {
                    if (!fieldInfo.isMultivalue()) {
                        result.addProjection(new Field(fieldInfo.getFieldId()));
                        redundantAttributes.add(fieldInfo.getAttributePath());
                    }
                }
            }
            // Attributes without an index field still work under AND, but any OR together with one
            // such attribute is rejected and only the first missing name is reported.
            if(hasOrCondition && !attributesWithoutIndex.isEmpty()){
                throw new IllegalArgumentException(String.format("OR condition requires all attributes to be part of a redundant structure, '%s' is missing in redundant structure '%s'", attributesWithoutIndex.iterator().next() ,targetIndex.getName()));
            }
        } else {
            // define the projections: contentid, objectid, locationid
            result = new QueryImpl(17);
            result.setProjection(2, false);
            result.addProjection(new Navigate(new Field(2), new Field(10)));
            result.addProjection(new Navigate(new FieldRef[]{new Field(2), new Field(36), new Field(4)}));
        }

        // transfer the result query
        result.setFilter(FilterImpl.and(opData.getFilter(), filter));

        // Ordering is silently skipped when there is no index or the attribute has no field.
        addOrdering(result, orderAttribute, ascending);
        return result;
    }

    /**
     * Returns true only if a sort was added; getFieldId returning -1 means the attribute is not in
     * the index.
     */
    public boolean addOrdering(Query query, String orderAttribute, boolean ascending) {
        boolean result = false;
        if (targetIndex != null && orderAttribute != null) {
            int orderFieldId = targetIndex.getFieldId(orderAttribute);
            if (orderFieldId != -1) {
                result = true;
                if (ascending) {
                    query.getOrdering().ascending(new Field(orderFieldId));
                } else {
                    query.getOrdering().descending(new Field(orderFieldId));
                }
            }
        }
        return result;
    }

    /**
     * Valid after visiting; returns the root filter or null if no relational expression was seen.
     */
    public Filter getFilter() {
        return opData.getFilter();
    }

    @Override
    public boolean visitAndExpression(Expression expression) {
        return visitConditionalExpression(expression, 15);
    }

    /**
     * Recording the OR here is what triggers the index-coverage check in createQuery.
     */
    @Override
    public boolean visitOrExpression(Expression expression) {
        hasOrCondition = true;
        return visitConditionalExpression(expression, 16);
    }

    /**
     * Works as a stack using the Java call stack: the parent OpData is saved, children fill a new
     * one, and the combined filter is appended to the parent before it is restored.
     */
    public boolean visitConditionalExpression(Expression expression, int op) {
        ConditionalExpression conditionalExpression = (ConditionalExpression) expression;
        OpData tmpOpData = opData;
        opData = new OpData(op);
        // Children may recurse into further conditionals, each pushing and restoring its own
        // OpData in turn.
        conditionalExpression.visitChildren(this);
        Filter filter = opData.getFilter();
        tmpOpData.filters.add(filter);
        opData = tmpOpData;
        return false;
    }

    /**
     * True, false and negated nodes cannot be expressed as filters, so any of them aborts filter
     * creation.
     */
    @Override
    public boolean visitFalseExpression(Expression expression) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean visitNotExpression(Expression expression) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean visitTrueExpression(Expression expression) {
        throw new UnsupportedOperationException();
    }

    /**
     * Builds one filter for a comparison of a content attribute with a value, expanding inline
     * references into possibly several values, and appends it to the current OpData.
     */
    @Override
    public boolean visitRelationalExpression(Expression expression) {
        RelationalExpression relationalExpression = (RelationalExpression) expression;
        ValueExpression value1 = relationalExpression.getValue1();
        int operation = relationalExpression.getOperation();

        String contentAttributeName = value1.getValue();
        // In normal mode the left side must look like [#content.name#], in tag-assignment mode
        // like [#!name#]; anything else is rejected.
        if (!tagAssignmentStatisticsFilterMode && !contentAttributeName.startsWith("[#content.")) {
            throw new IllegalArgumentException("invalid: '" + contentAttributeName + "' expected: '[#content.'");
        }
        if (tagAssignmentStatisticsFilterMode && !contentAttributeName.startsWith("[#!")) {
            throw new IllegalArgumentException("invalid: '" + contentAttributeName + "' expected: '[#!'");
        }
        if (!tagAssignmentStatisticsFilterMode) {
            // Strips the fixed prefix and the trailing two characters, e.g. "[#content.title#]"
            // becomes "title" and "[#!tag#]" becomes "tag".
            contentAttributeName = contentAttributeName.substring(("[#content.").length(), contentAttributeName.length() - "#]".length());
        } else {
            contentAttributeName = contentAttributeName.substring(("[#!").length(), contentAttributeName.length() - "#]".length());
        }

        ValueExpression value2 = relationalExpression.getValue2();
        String contentAttributeValue = value2.getValue();
        int numericAttributeValue = 0;
        // Initial textual flag from the value's type; for attributes with an index field it is
        // replaced below by the field's own type.
        boolean textual = value2.getType() == 10;
        // Removes one pair of matching quotes, e.g. "'abc'" gives abc; a lone quote character is
        // left alone because length must be at least two.
        if (contentAttributeValue.length() >= 2 && (contentAttributeValue.startsWith("\"") && contentAttributeValue.endsWith("\"") || contentAttributeValue.startsWith("'") && contentAttributeValue.endsWith("'"))) {
            contentAttributeValue = contentAttributeValue.substring(1, contentAttributeValue.length() - 1);
        }

        // check if we have to handle the old tagging verbs
        if (handleOldUserPatternSyntax) {
            // replace old patterns
            // [#user.X]
            if (contentAttributeValue.startsWith("[#user.")) {
                // Only a leading [#user. is rewritten; the result no longer contains "user.", so
                // replaceOldUserPattern skips it.
                contentAttributeValue = BasicStringTool.replace(contentAttributeValue, "[#user.", "[#user:");
            }
            // replace user.X
            contentAttributeValue = replaceOldUserPattern(contentAttributeValue);
        }

        boolean singleAttrRef = false;
        // check if we have to create multiple filters because we have a inlining verb
        if (contentAttributeValue.startsWith("[#") && contentAttributeValue.endsWith("#]")) {
            // True when the value is exactly one reference, e.g. "[#a#]"; "[#a#][#b#]" has a
            // second "[#" at index 5, so it is false.
            singleAttrRef = contentAttributeValue.indexOf("[#", 2) == -1;
        }
        // handle inline expressions
        String[] values = EMPTY_STRING_ARRAY;
        if (singleAttrRef) {
            // A single reference may expand to several values, each of which later becomes its own
            // comparison.
            values = context.getInlineFunctionParser().handleInlineExpression(contentAttributeValue);
        } else {
            values = new String[]{context.getInlineFunctionParser().replaceInlineExpression(contentAttributeValue)};
        }
        // An expansion that yields no values falls back to "" or "-1", which is then used as the
        // single value for the filter builders below.
        if (values.length == 0) {
            if (textual) {
                contentAttributeValue = "";
            } else {
                contentAttributeValue = "-1";
            }
            values = new String[]{contentAttributeValue};
        }

        // transform operation id
        int filterOp = translateOperation(operation);

        // get attribute fieldId
        FieldInfo fieldInfo = targetIndex == null ? null : targetIndex.getFieldInfo(contentAttributeName);
        // Tag-assignment filtering only works on attributes defined in the index; normal mode
        // falls back to the generic attribute filter instead.
        if (tagAssignmentStatisticsFilterMode && fieldInfo == null) {
            throw new IllegalArgumentException("Attribute '" + contentAttributeName + "' not defined in tagging configuration '" + targetIndex.getName() + "'");
        }
        if(fieldInfo == null){
            attributesWithoutIndex.add(contentAttributeName);
        }


        // create filter either for all content elements or for redundant structure
        if (filterOp == 17) {
            // Branch for the operation translated from parser id 30, which hands all values to
            // FilterImpl.op in one call instead of one filter per value.
            Filter result = null;

            // unknown attribute
            if (fieldInfo == null) {
                // Attributes without an index field are matched through variable 18 bound to a
                // related value, constrained by both the hash of the attribute name and the name
                // itself.
                Variable fattrValueVar = FilterImpl.var(18);
                Filter fattrValueFilter;
                if (targetIndex != null) {
                    fattrValueFilter = FilterImpl.op(12, new Navigate(new FieldRef[]{new Field(0), new Field(10)}), fattrValueVar);
                } else {
                    fattrValueFilter = FilterImpl.collectionContains(new Field(10), fattrValueVar);
                }
                if (textual) {
                    result = FilterImpl.and(new Filter[]{fattrValueFilter, FilterImpl.eq(fattrValueVar, 5, 5, Integer.valueOf(contentAttributeName.hashCode())), FilterImpl.eq(fattrValueVar, 5, 4, contentAttributeName), FilterImpl.op(fattrValueVar, filterOp, 1, values)});
                } else {
                    // Non-textual values must be plain integers here; Long.valueOf throws
                    // NumberFormatException on anything else, including a "" fallback.
                    Long[] longs = new Long[values.length];
                    for (int i = 0; i < values.length; i++) {
                        longs[i] = Long.valueOf(values[i]);
                    }
                    result = FilterImpl.and(new Filter[]{fattrValueFilter, FilterImpl.eq(fattrValueVar, 5, 5, Integer.valueOf(contentAttributeName.hashCode())), FilterImpl.eq(fattrValueVar, 5, 4, contentAttributeName), FilterImpl.op(fattrValueVar, filterOp, 4, longs)});
                }
            } // ordinary attribute
            else {
                // determine if the field is textual
                textual = fieldInfo.getType() == 0;
                // create filter
                if (textual) {
                    result = FilterImpl.op(filterOp, new Field(fieldInfo.getFieldId()), values);
                } else {
                    Long[] longs = new Long[values.length];
                    for (int i = 0; i < values.length; i++) {
                        // Timestamp fields (type 3) parse each value with the caller's locale;
                        // other numeric fields need plain integers.
                        longs[i] = fieldInfo.getType() == 3 ? Long.valueOf(DeliveryServerAgent.guessLong(values[i], locale)) : Long.valueOf(values[i]);
                    }
                    result = FilterImpl.op(filterOp, new Field(fieldInfo.getFieldId()), longs);
                }
            }
            // Appended to the current OpData, so the enclosing and/or node combines it with its
            // siblings.
            opData.filters.add(result);
        } // process all attribute values separately
        else {
            Filter result = null;
            // Collects the expanded values without separators, e.g. values "a" and "b" give "ab",
            // which is written back into value2 below.
            StringBuilder valueConcat = new StringBuilder();
            for (int i = 0; i < values.length; i++) {
                Filter filterPart = null;

                contentAttributeValue = values[i];
                valueConcat.append(contentAttributeValue);

                if (!textual) {
                    // The int parse gets -1 as fallback argument, the same number used when
                    // expansion yields no numeric value.
                    numericAttributeValue = BasicStringTool.toInt(contentAttributeValue, -1);
                }
                // unknown attribute
                if (fieldInfo == null) {
                    Variable fattrValueVar = FilterImpl.var(18);
                    Filter fattrValueFilter;
                    if (targetIndex != null) {
                        fattrValueFilter = FilterImpl.op(12, new Navigate(new FieldRef[]{new Field(0), new Field(10)}), fattrValueVar);
                    } else {
                        fattrValueFilter = FilterImpl.collectionContains(new Field(10), fattrValueVar);
                    }
                    if (textual) {
                        // Parser operation 27 becomes a pattern match, so "abc" is searched as
                        // "*abc*".
                        if (operation == 27) {
                            // CONTAINS-Operation in the RCS is implemented by using the RDBMS Like Operation on the STRUCTURE_VALUE
                            contentAttributeValue = "*" + contentAttributeValue + "*";
                        }
                        filterPart = FilterImpl.and(new Filter[]{fattrValueFilter, FilterImpl.eq(fattrValueVar, 5, 5, Integer.valueOf(contentAttributeName.hashCode())), FilterImpl.eq(fattrValueVar, 5, 4, contentAttributeName), FilterImpl.op(fattrValueVar, filterOp, 1, contentAttributeValue)});
                    } else {
                        filterPart = FilterImpl.and(new Filter[]{fattrValueFilter, FilterImpl.eq(fattrValueVar, 5, 5, Integer.valueOf(contentAttributeName.hashCode())), FilterImpl.eq(fattrValueVar, 5, 4, contentAttributeName), FilterImpl.op(fattrValueVar, filterOp, 4, Long.valueOf(numericAttributeValue))});
                    }
                } // ordinary attribute
                else {
                    // determine if the field is textual
                    textual = fieldInfo.getType() == 0;
                    // create filter
                    if (textual) {
                        // Same wrapping as for unindexed attributes, so both paths treat a
                        // contains comparison alike.
                        if (operation == 27) {
                            // CONTAINS-Operation in the RCS is implemented by using the RDBMS Like Operation on the STRUCTURE_VALUE
                            contentAttributeValue = "*" + contentAttributeValue + "*";
                        }
                        filterPart = FilterImpl.op(filterOp, new Field(fieldInfo.getFieldId()), contentAttributeValue);
                    } else {
                        // TIMESTAMP
                        if (fieldInfo.getType() == 3) {
                            // Timestamp fields ignore the int parse above and read the value as a
                            // long through the locale-aware guess.
                            long millis = DeliveryServerAgent.guessLong(contentAttributeValue, locale);
                            filterPart = FilterImpl.op(filterOp, new Field(fieldInfo.getFieldId()), Long.valueOf(millis));
                        } else {
                            filterPart = FilterImpl.op(filterOp, new Field(fieldInfo.getFieldId()), Long.valueOf(numericAttributeValue));
                        }
                    }
                }

                // Operation 10, translated from parser id 22, requires every value to match; all
                // other operations accept a match on any value.
                if (filterOp == 10) {
                    result = FilterImpl.and(result, filterPart);
                } else {
                    result = FilterImpl.or(result, filterPart);
                }
            }
            // Writes the expanded values back into the expression tree, so the expression is
            // changed by visiting it.
            value2.setValue(valueConcat.toString());
            opData.filters.add(result);
        }
        return true;
    }

    /**
     * Must be set before visiting; it changes the required attribute prefix and makes unknown
     * attributes an error.
     */
    public void setTagAssignmentStatisticsFilterMode(boolean tagAssignmentStatisticsFilterMode) {
        this.tagAssignmentStatisticsFilterMode = tagAssignmentStatisticsFilterMode;
    }

    /**
     * Rewrites each "user.X" that starts the string or follows whitespace into "[#user:X#]", with
     * X running to the next whitespace or the end; e.g. "a user.name b" becomes "a [#user:name#]
     * b".
     */
    private String replaceOldUserPattern(String contentAttributeValue) {
        StringBuilder result = new StringBuilder(contentAttributeValue);
        // The next search starts at the index set inside the loop body, so rewritten text is not
        // scanned again.
        for (int index = result.indexOf("user."); index != -1; index = result.indexOf("user.", index)) {
            // An occurrence glued to other text, as in "xuser.name", is skipped.
            if (index == 0 || checkChar(result.charAt(index - 1))) {
                int endOfPattern;
                for (endOfPattern = index + "user.".length(); endOfPattern < result.length(); endOfPattern++) {
                    if (checkChar(result.charAt(endOfPattern))) {
                        break;
                    }
                }
                // The end marker goes in first, while endOfPattern still points into the unshifted
                // text.
                result.insert(endOfPattern, "#]");
                result.replace(index, index + "user.".length(), "[#user:");
                // Adds 2 for "#]" and 2 because "[#user:" is two characters longer than "user.",
                // landing just past the inserted marker; in the example that is index 15.
                index = endOfPattern + 4;
            } else {
                index += "user.".length();
            }
            // Stops once the index runs past the end, such as when the pattern ended the string.
            if (index >= result.length()) {
                break;
            }
        }
        return result.toString();
    }

    /**
     * Whitespace is the only separator, so punctuation stays part of the user name.
     */
    private boolean checkChar(char c) {
        return Character.isWhitespace(c);
    }

    // maps constraint parser operation ids to filter operation ids
    public static int translateOperation(int operation) {
        // Parser ids map one to one, e.g. 20 gives 7 and 22 gives 10.
        int result = 0;
        switch (operation) {
            case 20:
                result = 7;
                break;
            case 22:
                result = 10;
                break;
            case 23:
                result = 5;
                break;
            case 24:
                result = 8;
                break;
            case 25:
                result = 6;
                break;
            case 26:
                result = 9;
                break;
            case 27:
                result = 3;
                break;
            case 30:
                result = 17;
                break;
            // Any other parser operation cannot become a filter and aborts filter creation.
            default:
                throw new UnsupportedOperationException();
        }
        return result;
    }
}
