package de.elvotec.xmaps.searchengine;

import java.io.Serializable;

/**
 * The constraint expression of a content, as handed to the search engine with the document
 * record of the content.
 */
public class ExprConstraintInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Set once in the constructor. Null is accepted and returned as is.
     */
    private final String expression;

    public ExprConstraintInfo(String expression) {
        this.expression = expression;
    }

    public String getExpression() {
        return expression;
    }

    @Override
    public String toString() {
        // A null expression shows as "ExprConstraintInfo{null}".
        return "ExprConstraintInfo{" + expression + '}';
    }
}
