/*
 * Caches parsed constraint expressions under their constraint string, parsing on a miss and always
 * returning a replica rather than the stored expression. A miss parses under a lock on the
 * evaluation context. The result is stored only when the context reports no error message and
 * marks the result cachable. A cluster notification carrying a registry action clears all entries
 * before the base cache handles the notification.
 */
package de.elvotec.xmaps.constraints.expressions.cache;

import com.weldero.deliveryserver.clustercommunication.api.MessageListener;
import com.weldero.deliveryserver.clustercommunication.api.Notification;
import com.weldero.deliveryserver.clustercommunication.model.Action;
import com.weldero.deliveryserver.clustercommunication.model.ActionNotification;
import com.weldero.deliveryserver.clustercommunication.model.NotificationResult;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.cache.AbstractCache;
import de.elvotec.idea.bb.cache.CacheEntry;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.discovery.Service;
import de.elvotec.util.discovery.ServiceInitContext;
import de.elvotec.xmaps.constraints.ConstraintsEvaluationContextImpl;
import de.elvotec.xmaps.constraints.expressions.ConstraintExpressionParser;
import de.elvotec.xmaps.constraints.expressions.Expression;

@RevisionInfo(revision = "$Revision: 66965 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ConstraintExpressionCacheImpl extends AbstractCache implements Service, ConstraintExpressionCacheImplMBean, ConstraintExpressionCache
{
  private static final Logger logger = LoggerFactory.getLogger(LoggerConstants.CONSTRAINTEXPRESSIONCACHE);

  @Override
  public void init(final ServiceInitContext initcontext)
  {
    super.init(initcontext);
    setName("ConstraintExpressionCache");
  }

  public String getMinMemKey()
  {
    return "reddot.cache.constraintexpression.minmem";
  }

  public Logger getLogger()
  {
    return logger;
  }

  public MessageListener.Priority getPriority()
  {
    return MessageListener.Priority.CONSTRAINTEXPRESSIONPARSER;
  }

  @Override
  public Expression fetch(final String constraint, final ConstraintsEvaluationContextImpl evaluationContext)
  {
    Expression result;
    CacheEntry<Expression> cacheEntry = lookupEntry(constraint);
    // An entry whose value is null counts as a miss, so the constraint is parsed again.
    if ((cacheEntry == null) || (cacheEntry.getValue() == null))
    {
      // The parser writes the error message, debug string and cachable flag into the context, and
      // they are read just below. Locking the context keeps another thread using the same context
      // from running between the parse and those reads.
      synchronized (evaluationContext)
      {
        ConstraintExpressionParser parser = new ConstraintExpressionParser();
        result = parser.parse(evaluationContext, constraint);
        logger.trace("ConstraintExpressionCache.fetch: constraint={}, debug={}", constraint, evaluationContext.getDebugString());
        if (evaluationContext.getErrorMessage() == null)
        {
          if (evaluationContext.isCachable())
          {
            cacheEntry = new CacheEntry<Expression>(result);
            // The recorded size is an estimate of five units per character, so a 20-character
            // constraint is entered with size 100.
            cacheEntry.setSize(constraint.length() * 5);
            bindEntry(constraint, cacheEntry);
          }
          else
          {
            logger.debug("ConstraintExpressionCache.fetch: constraint={} is not cachable!", constraint);
          }
        }
        else
        {
          logger.debug("ConstraintExpressionCache.fetch: constraint={} is not a valid constraint {}!", constraint, evaluationContext.getErrorMessage());
        }
      }
    }
    else
    {
      result = cacheEntry.getValue();
    }
    // Both branches end here. On a fresh parse, the cache keeps the parsed instance and the caller
    // gets a replica. A failed or uncachable parse is still replicated and returned if non-null.
    if (result != null)
    {
      result = result.replicate();
    }
    return result;
  }

  @Override
  public NotificationResult handleNotification(final Notification notification)
  {
    switch (notification.getType())
    {
      case NOTIFICATION:
        ActionNotification actionNotification = ActionNotification.class.cast(notification);
        // resetEntries runs once for each REGISTRY action in the notification. Other notification
        // and action types fall through to the base handler unchanged.
        for (Action action : actionNotification)
        {
          switch (action.getActionType())
          {
            case REGISTRY:
              resetEntries();
          }
        }
    }
    NotificationResult result = super.handleNotification(notification);
    return result;
  }
}
