/*
 * Holds an ordered list of child expressions for the operators that combine other expressions, and
 * supplies their shared handling: adding and indexing children, deep copying them into another
 * instance, rendering them as text or as an HTML list, and passing a visitor on to each child.
 * Subclasses supply the operator word through getOperation and, for prefix operators, a word
 * before the first child through getUnaryOperator.
 */
package de.elvotec.xmaps.constraints.expressions;

import de.elvotec.common.revision.RevisionInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * $Id: ConditionalExpression.java 61735 $
 */
@SuppressWarnings("serial")
@RevisionInfo(name="$Name: 16.0.0.687_201612052302 $", revision="$Revision: 61735 $")
public abstract class ConditionalExpression implements Expression {
    /**
     * Children in the order the parser added them; evaluation, rendering and visiting all walk
     * this order.
     */
    private List<Expression> expressions = new ArrayList<>();

    public void add(Expression expression) {
        expressions.add(expression);
    }

    public int size() {
        return expressions.size();
    }

    public Expression get(final int index) {
        return expressions.get(index);
    }

    public abstract String getOperation();

    public String getUnaryOperator() {
        return "";
    }

    /**
     * Adds a replica of each child to the target, so the copy gets its own subtree instead of
     * sharing child nodes with this one.
     */
    public void replicateMembers(final ConditionalExpression expression) {
        for (Expression e : expressions) {
            expression.add(e.replicate());
        }
    }

    /**
     * Example: children x and y with the operation AND render as "(x) AND(y)"; a NOT with child x
     * renders as "not(x)"; no children give "".
     */
    @Override
    public String toString() {
        final StringBuilder result = new StringBuilder();

        if (expressions.size() > 0) {
            result.append(getUnaryOperator()).append('(').append(expressions.get(0).toString()).append(')');
            for (int i = 1; i < expressions.size(); i++) {
                result.append(' ').append(getOperation());
                result.append('(').append(expressions.get(i).toString()).append(')');
            }
        }
        return result.toString();
    }

    public void appendReportAsHtml(final StringBuilder buffer) {
        if (expressions.size() > 0) {
            // One child is written inline; two or more become a list with one item per child, and
            // the operation word starts every item after the first.
            if (expressions.size() > 1) {
                buffer.append("\uf777<" + "ul" + "\uf777>");
                buffer.append("\uf777<" + "li" + "\uf777>");
                buffer.append(getUnaryOperator()).append("(").append(expressions.get(0).toString()).append(")");
                buffer.append("\uf777<" + "/li" + "\uf777>");
                for (int i = 1; i < expressions.size(); i++) {
                    buffer.append("\uf777<" + "li" + "\uf777>");
                    buffer.append(getOperation());
                    buffer.append(" ( ").append(expressions.get(i).toString()).append(")");
                    buffer.append("\uf777<" + "/li" + "\uf777>");
                }
                buffer.append("\uf777<" + "/ul" + "\uf777>");
            } else {
                buffer.append(getUnaryOperator()).append("(").append(expressions.get(0).toString()).append(")");
            }
        }
    }

    /**
     * Children are visited depth first in list order; whether to descend at all is decided by the
     * subclass's visit method before it calls this.
     */
    public void visitChildren(ExpressionVisitor visitor) {
        for (Iterator<Expression> iter = expressions.iterator(); iter.hasNext();) {
            Expression expression = iter.next();
            expression.visit(visitor);
        }
    }

}
