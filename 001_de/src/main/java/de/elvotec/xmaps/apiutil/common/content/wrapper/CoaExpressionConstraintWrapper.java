/*
 * Forwards expression reads and writes to the wrapped CoaExpressionConstraint and leaves the
 * shared constraint calls to the parent wrapper.
 */
package de.elvotec.xmaps.apiutil.common.content.wrapper;

import de.elvotec.api.common.content.CoaExpressionConstraint;
import de.elvotec.common.revision.RevisionInfo;

/**
 * CoaContentWrapper for CoaExpressionConstraint
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class CoaExpressionConstraintWrapper extends CoaContentConstraintWrapper implements CoaExpressionConstraint {

    /**
     * Same object as the one handed to super, kept with its specific type so the expression
     * methods can be called without a cast.
     */
    private final CoaExpressionConstraint wrapped;

    public CoaExpressionConstraintWrapper(CoaExpressionConstraint wrapped) {
        super(wrapped);
        this.wrapped = wrapped;
    }

    public String getExpression() {
        return wrapped.getExpression();
    }

    public void setExpression(String expression) throws IllegalArgumentException {
        wrapped.setExpression(expression);
    }
}
