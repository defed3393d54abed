/*
 * Decides whether an expression constraint grants read access. It compiles the constraint's
 * expression once through the shared ConstraintExpressionCache and keeps the compiled form on the
 * constraint. It then evaluates the expression against the context and records an attribute
 * dependency with the expected result in the context's document request protocol. Finally it sets
 * the context's result code and message. The passed context must be a
 * ConstraintsEvaluationContextImpl, since it is cast without a check.
 */
package de.elvotec.dbaccess.utils;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.xmaps.constraints.Constraint;
import de.elvotec.dbaccess.xmaps.constraints.ExpressionConstraint;
import de.elvotec.dbaccess.xmaps.constraints.ExpressionConstraintExtension;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.logging.model.LoggerId;
import de.elvotec.xmaps.constraints.ConstraintsEvaluationContext;
import de.elvotec.xmaps.constraints.ConstraintsEvaluationContextImpl;
import de.elvotec.xmaps.constraints.expressions.Expression;
import de.elvotec.xmaps.constraints.expressions.cache.ConstraintExpressionCache;
import de.elvotec.xmaps.rendering.drp.ExpressionAttributeDependency;

@RevisionInfo(revision = "$Revision: 65605 $", name = "")
public class ExpressionConstraintExtensionImpl implements ExpressionConstraintExtension
{
  private static final Logger contentLogger = LoggerFactory.getLogger(new LoggerId("content"));
  
  @Override
  public boolean grantsRead(Constraint superDao, ConstraintsEvaluationContext icontext)
  {
    ExpressionConstraint dao = ExpressionConstraint.class.cast(superDao);
    ConstraintsEvaluationContextImpl context = (ConstraintsEvaluationContextImpl) icontext;
    
    // The existence of a constraint is noted before evaluation, so it is recorded whatever the
    // outcome.
    context.noteConstraintExistence();
    contentLogger.trace("ExpressionConstraint grantsRead? {}", BAO.ExpressionConstraint().reportToString(dao));
    
    boolean result = false;
    //check expression
    if (dao.getExpressionPrepared() == null)
    {
      // The compiled expression is stored on the constraint, so later calls on the same object
      // skip the cache fetch.
      ConstraintExpressionCache cache = Startup.getDiscoverSingleton().get(ConstraintExpressionCache.class);
      dao.setExpressionPrepared(cache.fetch(dao.getExpression(), context));
    }
    de.elvotec.xmaps.constraints.expressions.Expression expression = (Expression) dao.getExpressionPrepared();
    result = expression.evaluate(context);
    contentLogger.trace("ExpressionConstraint grantsRead={}{}", result, BAO.ExpressionConstraint().reportToString(dao));

    //add dependency to dependency protocol
    ExpressionAttributeDependency expressionAttributeDependency = new ExpressionAttributeDependency();
    // The dependency records which expression ran and the result it gave.
    expressionAttributeDependency.addExpression((Expression) dao.getExpressionPrepared());
    expressionAttributeDependency.setExpectedResult(result);
    StandardContent oc = context.getContent();
    // With no content in the context, the concatenation turns the null identity into the string
    // "null".
    context.forceDocumentRequestProtocol().addAttributeDependency(expressionAttributeDependency, "" + (oc == null ? null : BAO.StandardContent().getIdentity(oc)));
    
    //record the evaluation result in the context
    if (!result)
    {
      // A false result sets code 1 with an "is invalid" message, and a true result sets code 0
      // with "is valid". Both messages embed dao.toString().
      context.setResult(1, "expression:'" + dao.toString() + "' is invalid");
    }
    else
    {
      context.setResult(0, "expression:'" + dao.toString() + "' is valid");
    }
    
    return result;
  }
}
