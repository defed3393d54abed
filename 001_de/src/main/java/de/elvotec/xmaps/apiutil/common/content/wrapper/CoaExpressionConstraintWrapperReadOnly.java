/*
 * Blocks the description and expression setters of an expression constraint wrapper by throwing
 * UnsupportedOperationException, while getExpression still reads from the wrapped constraint.
 */
package de.elvotec.xmaps.apiutil.common.content.wrapper;

import de.elvotec.api.common.content.CoaExpressionConstraint;
import de.elvotec.common.revision.RevisionInfo;

/**
 * ReadOnly CoaContentWrapper for CoaExpressionConstraint
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class CoaExpressionConstraintWrapperReadOnly extends CoaExpressionConstraintWrapper {

    private static final String IS_READONLY = "CoaContentConstraint is readonly";

    public CoaExpressionConstraintWrapperReadOnly(CoaExpressionConstraint wrapped) {
        super(wrapped);
    }

    public void setDescription(String description) {
        throw new UnsupportedOperationException(IS_READONLY);
    }

    /**
     * The declared IllegalArgumentException is never thrown here. Every call throws
     * UnsupportedOperationException instead, before anything reaches the wrapped constraint.
     */
    public void setExpression(String expression) throws IllegalArgumentException {
        throw new UnsupportedOperationException(IS_READONLY);
    }
}
