package de.elvotec.xmaps.constraints.expressions;

import de.elvotec.xmaps.constraints.ConstraintsEvaluationContext;

/**
 * What every constraint expression can do: evaluate itself in a constraints evaluation context.
 */
public interface CommonExpression {

    /**
     * @param context the context with the user, the content and the inline function parser
     * @return true if the constraint is met
     */
    boolean evaluate(ConstraintsEvaluationContext context);
}
