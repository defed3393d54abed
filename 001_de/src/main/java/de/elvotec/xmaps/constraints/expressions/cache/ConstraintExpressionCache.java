/*
 * Lookup service that returns a parsed Expression for a constraint string, evaluated with a given
 * context.
 */
package de.elvotec.xmaps.constraints.expressions.cache;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.util.discovery.Service;
import de.elvotec.xmaps.constraints.ConstraintsEvaluationContextImpl;
import de.elvotec.xmaps.constraints.expressions.Expression;

@RevisionInfo(revision = "$Revision: 65605 $", name = "$Name: 16.0.0.687_201612052302 $")
public interface ConstraintExpressionCache extends Service {
   /**
    * Callers receive an Expression tree for the string; how entries are stored or evicted is left
    * to implementations.
    */
   public Expression fetch(final String constraintString, final ConstraintsEvaluationContextImpl context);
}
